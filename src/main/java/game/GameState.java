/*
 * Runs the game on one full-screen canvas. A background thread repaints about every 50 ms, and
 * paint reads the current scene number, runs that scene's input handler, then draws the scene only
 * if the handler did not switch away. setScene frees what the outgoing scene loaded before it
 * prepares the next one, so every scene change must go through it. World scenes share a fixed pool
 * of 120 actors, linked into an active list and a free list by index arrays, and actorSlot keeps
 * that pool in step with the map-actor indices. A map change saves actor state into actorStates,
 * sets sceneSub and passes through the loading scene, which runs the load steps and rebuilds the
 * pool.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.ActorCounter;
import unnamed.Anim;
import unnamed.AnimBank;
import unnamed.Buff;
import unnamed.Chest;
import unnamed.Config;
import unnamed.Effect;
import unnamed.Effects;
import unnamed.Enemy;
import unnamed.Flags;
import unnamed.GameData;
import unnamed.Hero;
import unnamed.Init;
import unnamed.Input;
import unnamed.Item;
import unnamed.MapRenderer;
import unnamed.Music;
import unnamed.Pet;
import unnamed.Quest;
import unnamed.Rect;
import unnamed.Res;
import unnamed.SaveStore;
import unnamed.ScreenBuffer;
import unnamed.Skills;
import unnamed.Sound;
import unnamed.Startup;
import unnamed.TextDraw;
import unnamed.TileMap;

// 主渲染Canvas：运行主循环线程，并按场景分发每帧的更新与绘制
public final class GameState extends FullCanvas implements Runnable {
    /**
     * Created once by enterWorld and reused across maps. enterWorld always stores it in pool slot
     * 0 of actors, and a forced spawn of map actor 0 keeps that object in place.
     */
    public static Hero hero;
    public static int scene;            // 当前场景ID
    public static int prevScene;        // 上一个场景ID
    /**
     * Set at the start of every paint before the scene switch. setScene(18) reads its font to size
     * the choice panel, so during a switch it holds the context of the frame in progress.
     */
    public static Graphics currentGraphics;
    public static DirectGraphics directGraphics;
    public static boolean skipFlag = false;
    /**
     * Per-scene frame counter that setScene zeroes on every switch. The logo, credits and bomb
     * screens use it as their clock, and the bomb screen's time bar is derived from it.
     */
    private static int tick;
    public static ScreenBuffer screenBuffer = ScreenBufferFactory.create();
    public static GameData gameData = GameData.getInstance();
    public static MapRenderer mapRenderer;
    private static boolean exitRequested;
    private static String[] helpTexts;
    private static String[] aboutTexts;
    private static String stringTableFile = "/bin/aaa.bin";
    /**
     * Starts true and is replaced in the constructor from the first byte of a resource. handleMenu
     * blocks new game and continue only when both this flag and isEmulator() are true.
     */
    private static boolean isEmulatorFlag = true;
    private static GameState instance;
    /**
     * Countdown in milliseconds for the on-screen timer. drawStatus takes 50 off it per drawn
     * frame and ends timed mode once it goes below zero.
     */
    public static int playTime = 0;
    public static boolean showTimer = false;
    public static boolean timerPaused = false;
    private static Image logo1;
    private static Image logo2;
    private static Image logo3;
    private static int msgIndex = 0;
    private static int choiceIndex = 0;
    private static String[] promptTitles = { "" };
    private static String[] promptBodies = { "" };
    private static String[] promptHints = { "", "" };
    private static int pageIndex = 0;
    /**
     * fadeAlpha is the alpha byte of the black cover over the story text: 255 hides the text and 0
     * shows it. fadeState 0 is fading in or holding, 1 is fading out, and 2 means the current
     * entry has just run out of pages.
     */
    private static short fadeAlpha = 0;
    private static byte fadeState = 0;
    private static short fadeTimer = 0;
    // 开场剧情文本
    private static String[] storyPages = {
        "降龙罗汉，十八罗汉的第十七位，又号迦叶尊者，传说济公是降龙罗汉的转世，法力无边，因降服过妖龙，故得降龙之名。在仙界特立独行，不与其他仙人同流合污，生性耿直，容不得半点善恶扭曲，随便携带一扇，一棍，一酒壶，驰骋仙界。",
        "天庭有一些妖兽天兵，本自凡间妖物修炼而来，不但不好好珍惜为仙的机会，反倒自恃有神仙做靠山，时常下界危害人间，欺上瞒下，把个天庭弄的乌烟瘴气，但又无人敢管，生性耿直的降龙岂能容他们如此，不畏各方阻碍，决定去将这些妖物们清理干净。",
        "test" };
    private static int storyIndex;
    private static Anim anim;
    private static int hintY = 205;
    private static Image menuSprite = null;
    private static String[] mainMenuItems = { "新游戏", "继续游戏", "更多游戏", "设置", "关于", "帮助", "退出" };
    private static String[] pauseMenuItems = { "继续游戏", "帮助", "设置", "返回主菜单" };
    private static int menuCursor;
    private static boolean saveMessageShown;
    private static String noSaveText = "没 有 存 档。";
    private static boolean deleteConfirm;
    private static String deleteSaveText = "新游戏将删除存档!";
    private static int loadStep;
    private static int loadPercent;
    /**
     * Camera pan speed in 1/256 pixel per frame, so 1280 moves 5 pixels a frame. Scene 17 resets
     * it to 1280 when it is zero or negative.
     */
    public static int panSpeed = 1280;
    private static int stepX;
    private static int stepY;
    public static int targetX;
    public static int targetY;
    private static int panX;
    private static int panY;
    private static int stepsLeft;
    /**
     * Tells updateLoading how to enter the new map: 0 starts a new game, 1 copies the hero from
     * the save, and 2 places the hero at the position that changeMap recorded.
     */
    private static byte sceneSub;
    private static int spare = 0;
    private static int tipIndex;
    private static Image loadingBar;
    private static Image loadingBar2;
    /**
     * Two consecutive entries make one loading hint, so tipIndex picks a pair that is drawn from
     * entries tipIndex*2 and tipIndex*2+1.
     */
    private static String[] tips;
    private static String[] pageText;
    private static int pageTotal;
    private static int pageCursor;
    private static boolean extraFlagS;
    private static boolean extraFlagT;
    private static Image tmpImage;
    private static boolean taskStripOpen;
    private static Vector effectList;
    private static Image uiBottom;
    private static Image uiBottomPanel;
    private static Image uiBottom0;
    private static Image uiBottom7;
    private static Image hpDigits;
    private static Image uiTop;
    private static Image uiTop1;
    private static Image uiTop2;
    private static Image uiTop3;
    private static Image uiTop4;
    private static Image levelDigits;
    private static int panelY;
    private static int lastTaskId;
    private static short barFrame;
    private static Image buffImage;
    public static boolean dialogShown;
    public static String dialogText;
    public static short dialogMode;
    public static short dialogId;
    public static short dialogStyle;
    public static short dialogItem;
    public static short dialogIndex;
    private static Actor dialogActor;
    private static String dialogStr;
    private static short[] dialogSigns;
    private static int dialogColor;
    private static int savedColor;
    private static int textStart;
    private static int textEnd;
    /**
     * The drawing code here reads entries 1 to 4 of these arrays as x, y, width and height, and
     * leaves entry 0 alone. popupRect, taskRect and taskRect2 follow the same layout.
     */
    private static int[] boxRect;
    private static int[] boxRect2;
    private static int idleTicks;
    public static int unusedW;
    /**
     * Choice prompt state. choiceRow is the highlighted option, choiceRows the number of visible
     * rows, choiceCount the total option count, and choiceScroll the first visible option.
     */
    private static int choiceRow;
    private static String[] choices;
    private static String choiceTitle;
    public static byte choiceId;
    private static short[] choiceSigns;
    private static byte choiceRows;
    private static byte choiceCount;
    private static byte choiceScroll;
    private static Anim dialogAnim;
    private static Image dialogNum;
    private static int dlgFrame;
    private static int waitCooldown;
    public static boolean dummyRun;
    public static boolean dummyStep;
    private static Image pauseImage;
    public static int fadeOut;
    private static Actor battleActor;
    public static boolean battleMode;
    public static Actor overlayActor;
    private static int battleBarH;
    private Image battleTimeImg = null;
    private Image battleDigitsImg = null;
    private Image battleUnusedB = null;
    private static byte slotCount;
    private static int[] slotHits;
    private static int comboTimer;
    private static int beatTick;
    private static int[] slotValues;
    private static int[] slotPeriods;
    public static boolean[] slotDone;
    private static boolean bonusTriggered;
    public static int battleActorId;
    private static boolean battleFailed;
    private static boolean battleWon;
    private static short shakeX;
    private static int bannerTimer;
    public static boolean running;
    private static int[] filteredIds;
    private static int[] mapActorIds;
    private static int prevMap;
    public static int mapId;
    /**
     * Pool link for the active list, which starts at headActor, and for the free list, which
     * starts at freeHead. -1 ends a list, and prevLink holds the reverse links that let
     * releaseActor unlink an index in place.
     */
    public static int[] nextLink;
    private static int[] prevLink;
    public static int headActor;
    private static int freeHead;
    /**
     * Rebuilt every frame by drawWorld as a singly linked list of the drawable actors in ascending
     * depth order.
     */
    private static int[] sortedNext;
    /**
     * The next pool index, saved before the current actor is animated or drawn, so that the
     * current actor may leave the active list without breaking the walk. Every active-list loop
     * shares it.
     */
    public static int iterNext;
    /**
     * Maps a map-actor index to its pool index, or to -1 while that map actor is not spawned.
     * spawnActor and releaseActor keep both sides in step.
     */
    public static short[] actorSlot;
    /**
     * One long per map actor, with one bit for each 256-unit map cell that its bounds cover.
     * enterWorld computes it.
     */
    public static long[] actorMask;
    public static Actor[] actors;
    /**
     * Actor type picked by selectTrack for the next forced spawn that has no map slot. spawnActor
     * sets it back to -1 once it has been used.
     */
    private static int pendingKind;
    private static boolean forceRedraw;
    private static Vector pendingEvents;
    /**
     * Index of the running cutscene script, or -1 when none is running. activeStep is that
     * script's current step and stays -1 until updateCursorTrack starts it.
     */
    public static int activeSlot;
    public static int activeStep;
    public static int stepCounter;
    public static int trackedActor;
    public static Actor trackActor;
    private static int arriveX;
    private static int arriveY;
    private static int arriveFacing;
    private static boolean arriveScript;
    /**
     * Saved actor states, keyed by the decimal text of the key that storeActorState builds.
     * clearAllState empties it for a new game.
     */
    public static Hashtable actorStates;
    private static Image[] bgImages;
    public static Image[] borderImages;
    public static Image[] edgeImages;
    public static Image extraImageA;
    public static Image extraImageB;
    private static boolean paused;
    /**
     * Counted from 1. Scene 14 opens Quest.all[stageIndex - 1].
     */
    public static int stageIndex;
    private static Quest dialogTask;
    /**
     * The task board shows three rows. taskPage is the list index of the first visible row and
     * taskRow the highlighted row, so the selected task is taskPage + taskRow.
     */
    private static int taskPage;
    private static int taskRow;
    private static boolean acceptPrompt;
    private static int choiceCursor;
    private static boolean taskAlreadyTaken;
    private static boolean taskDone;
    private static boolean taskAccepted;
    private static boolean finishShown;
    private static boolean rewardShown;
    private static int scrollY;
    private static int[] popupRect;
    private static int[] taskRect;
    private static int[] taskRect2;
    private static String acceptText;

    static {
        int[] unusedRect = { 0, 0, 0, 0 };
        // Fourteen lines, which form seven two-line loading hints.
        tips = new String[] { "持续按5键可蓄力攻击", "将面前的敌人打飞", "0,7,9键的武林绝学", "冷却才可再次使用",
                "菜单中的彩票可以", "抽到更好的装备和宝物", "左软键可以直接", "查看当前的任务", "用红绿翡翠可强化", "武器和衣服",
                "强化武林绝学", "能够增大攻击伤害", "宝珠的使用效果", "让战斗变得更加爽快" };
        pageCursor = 0;
        extraFlagS = false;
        String[] shopItems = { "购买金钱(4000)", "购买本关地图" };
        extraFlagT = false;
        taskStripOpen = false;
        effectList = new Vector();
        uiBottom = null;
        uiBottomPanel = null;
        uiBottom0 = null;
        uiBottom7 = null;
        hpDigits = null;
        uiTop = null;
        uiTop1 = null;
        uiTop2 = null;
        uiTop3 = null;
        uiTop4 = null;
        levelDigits = null;
        panelY = 0;
        lastTaskId = -1;
        barFrame = 0;
        buffImage = null;
        int[] textColors = { 255, 255, 65280, 16711680, 16777215 };
        Font[] fonts = { Res.mainFont, Res.altFont, Res.extraFont };
        int[] fontIds = { 0, 1, 2 };
        int[] colorIds = { 0, 1, 2 };
        int[] styleIds = { 0, 1, 2 };
        dialogShown = false;
        dialogText = "";
        dialogNum = null;
        dlgFrame = 0;
        waitCooldown = 0;
        dummyRun = false;
        dummyStep = false;
        pauseImage = null;
        fadeOut = 0;
        battleActor = null;
        battleMode = false;
        overlayActor = null;
        // Height in pixels of the black bars above and below the bomb view. The closing animation
        // grows both bars from this height.
        battleBarH = 46;
        slotCount = 4;
        slotHits = new int[4];
        comboTimer = 0;
        beatTick = 0;
        slotValues = new int[slotCount];
        // Frame periods at which the four bomb wheels change digit: every 10, 5, 4 and 10 beat
        // ticks. The fifth entry sets the time limit at 20 × 40 = 800 frames.
        slotPeriods = new int[] { 10, 5, 4, 10, 40 };
        slotDone = new boolean[] { false, false, false, false };
        bonusTriggered = false;
        battleActorId = 0;
        battleFailed = false;
        battleWon = false;
        shakeX = 0;
        bannerTimer = 0;
        running = true;
        prevMap = -1;
        mapId = 0;
        // The pool has a fixed 120 slots. The three link arrays must have the same length, because
        // enterWorld links indices 0 to 119.
        actors = new Actor[120];
        nextLink = new int[120];
        prevLink = new int[120];
        sortedNext = new int[120];
        MapRenderer.init();
        pendingKind = -1;
        int[] unusedCounters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        forceRedraw = true;
        pendingEvents = new Vector();
        actorStates = new Hashtable();
        extraImageA = null;
        extraImageB = null;
        int[] unusedArea = { 29, 213, 176, 76 };
        paused = false;
        short[][] touchAreas = { { 0, 295, 40, 320, 0 }, { 200, 295, 240, 320, 0 }, { 80, 91, 160, 116, 0 },
                { 80, 120, 160, 141, 1 }, { 80, 148, 160, 174, 2 }, { 80, 178, 160, 198, 3 }, { 80, 205, 160, 228, 4 },
                { 100, 106, 139, 123, 0 }, { 98, 130, 142, 143, 1 }, { 85, 296, 120, 311, 0 }, { 123, 297, 150, 314, 1 },
                { 11, 94, 42, 210, 0 }, { 196, 94, 230, 210, 0 }, { 80, 105, 160, 125, 0 }, { 80, 126, 160, 146, 1 },
                { 80, 147, 160, 167, 2 }, { 80, 168, 160, 188, 3 }, { 10, 190, 45, 211, 0 }, { 196, 190, 230, 211, 1 } };
        // Popup, task text and task list boxes. Scene 14 reopens panels with these rectangles each
        // time a popup closes.
        popupRect = new int[] { 0, 85, 85, 150, 70 };
        taskRect = new int[] { 0, 10, 170, 300, 60 };
        // The box is 12 characters wide and centred on both axes. With a charWidth of 12 it is 144
        // wide at x = 88, and with a fontHeight of 16 it is max(56, 48) = 56 high at y = 92.
        taskRect2 = new int[] { 0, (320 - 12 * Res.charWidth) / 2, 120 - Math.max(Res.fontHeight * 3 + 8, 48) / 2,
                320 - (320 - 12 * Res.charWidth), Math.max(Res.fontHeight * 3 + 8, 48) };
        acceptText = "接受此任务吗？";
    }

    // 读取帮助与关于文本
    private void loadStringTables() {
        // The resource holds two blocks, each an int count followed by that many DataInputStream
        // UTF strings. Scene 9 wraps the first string of block one and scene 10 the first string
        // of block two. On any read error the stack trace is printed and a table may stay null or
        // partly filled.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(stringTableFile));
        try {
            int count = dis.readInt();
            helpTexts = new String[count];
            for (int i = 0; i < count; i++) {
                helpTexts[i] = dis.readUTF();
            }
            count = dis.readInt();
            aboutTexts = new String[count];
            for (int i = 0; i < count; i++) {
                aboutTexts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when either of two classes named by the byte arrays can be loaded, or when the
     * runtime reports exactly 8000000 bytes of total memory. Each class probe catches
     * ClassNotFoundException, so a missing class only leaves the flag as it was.
     */
    private static boolean isEmulator() {
        boolean flag = false;
        try {
            if (Class.forName(new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112,
                    112, 108, 101, 116 })) != null) {
                flag = true;
            }
        } catch (ClassNotFoundException e) {
        }
        try {
            if (!flag && Class.forName(new String(new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109,
                    117, 108, 97, 116, 111, 114 })) != null) {
                flag = true;
            }
        } catch (ClassNotFoundException e) {
        }
        if (!flag && Runtime.getRuntime().totalMemory() == 8000000L) {
            flag = true;
        }
        return flag;
    }

    /**
     * Loads the shared data tables and string tables, starts the frame thread, enters scene 11,
     * then caches the background and frame images that the UI draws from. Each image is loaded
     * only if its array entry is still null, so the constructor does not reload images that
     * already exist.
     */
    public GameState() {
        gameData.init();
        Flags.init();
        GameData.loadTables();
        GameData.loadActors();
        Init.load();
        new Startup();
        loadStringTables();
        try {
            DataInputStream dis = new DataInputStream(
                    "".getClass().getResourceAsStream("/bin/xyz.bin"));
            // Reads a single byte, and any value other than 56 leaves the flag true. A missing
            // resource or a read error keeps the initial true.
            isEmulatorFlag = dis.readByte() != 56;
        } catch (Exception e) {
        }
        Music.enabled = false;
        instance = this;
        // The loop thread starts here and keeps calling repaint until running becomes false.
        new Thread(this).start();
        new Dialog();
        setScene(11);
        Preloader.load();
        if (bgImages == null) {
            bgImages = new Image[4];
        }
        if (bgImages[0] == null) {
            bgImages[0] = Assets.loadImage("001");
        }
        if (bgImages[1] == null) {
            bgImages[1] = Assets.loadImage("002");
        }
        if (bgImages[2] == null) {
            bgImages[2] = Assets.loadImage("003");
        }
        if (bgImages[3] == null) {
            bgImages[3] = Assets.loadImage("ui");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = Assets.loadImage("border");
            int w = borderImages[0].getWidth();
            int h = borderImages[0].getHeight();
            // The three extra borders are made from the first by sprite transforms: 1 flips it
            // vertically, 2 mirrors it, and 2 applied to the flipped copy gives a 180-degree turn.
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, w, h, 1);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, w, h, 2);
            borderImages[3] = Image.createImage(borderImages[1], 0, 0, w, h, 2);
        }
        if (edgeImages == null) {
            edgeImages = new Image[2];
        }
        if (edgeImages[0] == null) {
            edgeImages[0] = Assets.loadImage("tedge");
            int w = edgeImages[0].getWidth();
            int h = edgeImages[0].getHeight();
            // Transform 5 rotates the edge image by 90 degrees.
            edgeImages[1] = Image.createImage(edgeImages[0], 0, 0, w, h, 5);
        }
    }

    // 切换场景：先清理旧场景，再初始化新场景
    public static void setScene(int newScene) {
        // prevScene records the scene being left, so back keys and the pause menu can return to
        // it. tick restarts for every scene.
        prevScene = scene;
        tick = 0;
        // First pass frees what the outgoing scene loaded. Leaving 20, for example, drops the menu
        // panel images and requests a garbage collection, and leaving 14 or 18 closes the panels
        // that scene opened.
        switch (prevScene) {
            case 0:
                logo1 = null;
                logo2 = null;
                logo3 = null;
                tick = 0;
                break;
            case 2:
                fadeState = 0;
                playTime = 0;
                menuSprite = null;
                anim = null;
                AnimBank.releaseImages(new int[] { 0 }, GameData.menuAnims, GameData.menuImages);
                break;
            case 3:
                Sound.reset();
                loadingBar = null;
                loadingBar2 = null;
                break;
            case 7:
                menuCursor = 0;
                break;
            case 10:
                pageText = null;
                break;
            case 14:
                Input.clear();
                Sound.close(Sound.mainPanel);
                Sound.close(Sound.choicePanel);
                break;
            case 15:
                dialogNum = null;
                if (dialogActor != null) {
                    dialogActor = null;
                }
                dialogStr = null;
                dialogSigns = null;
                boxRect = null;
                if (dialogAnim != null) {
                    dialogAnim.release();
                    dialogAnim = null;
                }
                break;
            case 16:
                Flags.waiting = false;
                break;
            case 18:
                Input.clear();
                Sound.close(Sound.mainPanel);
                Sound.close(Sound.choicePanel);
                break;
            case 20:
                MenuScreen.panelImage = null;
                MenuScreen.panelImage2 = null;
                MenuScreen.detailImage = null;
                MenuScreen.detailImages = null;
                MenuScreen.page = 0;
                System.gc();
                break;
            case 21:
                menuCursor = 5;
                break;
            case 27:
                fadeState = 0;
                playTime = 0;
                anim = null;
                AnimBank.releaseImages(new int[] { 0, 1, 2 }, GameData.menuAnims, GameData.menuImages);
                break;
            default:
                break;
        }
        // Second pass prepares the incoming scene. MapRenderer.dirty is set at the end whatever
        // scene it is, so the map is redrawn after every switch.
        scene = newScene;
        switch (scene) {
            case 0:
                logo1 = Assets.loadImage("logo_1");
                logo2 = Assets.loadImage("logo_2");
                logo3 = Assets.loadImage("logo_3");
                tick = 0;
                break;
            case 2:
                // The menu animation bank is bound only when anim is null. Leaving 2 or 27 clears
                // anim, so the bank is bound again the next time.
                if (anim == null) {
                    AnimBank.bindImages("/bin/we.bin", new int[] { 0, 1 }, GameData.menuAnims, GameData.menuImages);
                    anim = new Anim(GameData.menuAnims[1]);
                }
                anim.frame = 0;
                anim.time = 0;
                anim.setX(160);
                anim.setY(120);
                AnimBank.layers = GameData.menuImages;
                fadeAlpha = 255;
                fadeState = 0;
                if (Music.enabled) {
                    Music.play(0);
                }
                playTime = 0;
                timerPaused = false;
                showTimer = false;
                menuSprite = Assets.loadImage("MMchar");
                // Returning from help, about, exit, sound settings or scene 25 starts with
                // fadeState 2 and zero alpha instead of the normal fade from 255.
                if (prevScene == 10 || prevScene == 9 || prevScene == 8 || prevScene == 21 || prevScene == 25) {
                    fadeAlpha = 0;
                    fadeState = 2;
                }
                menuCursor = 0;
                break;
            case 3:
                loadStep = 0;
                loadPercent = 0;
                Sound.ready = false;
                Sound.pending = null;
                loadingBar = Assets.loadImage("Loading");
                loadingBar2 = Assets.loadImage("Loading2");
                new LoadThread().start();
                // The range 0 to tips.length / 2 - 1 keeps the pair index inside the table, since
                // the loading screen reads entries tipIndex << 1 and the one after it.
                tipIndex = Assets.random(0, tips.length / 2 - 1);
                bannerTimer = 0;
                break;
            case 4:
                AnimBank.layers = GameData.images;
                break;
            case 7:
                menuCursor = 0;
                extraFlagT = false;
                break;
            case 9:
                if (pageText == null) {
                    pageText = Assets.wrap(helpTexts[0], Res.mainFont, 290);
                }
                pageCursor = 0;
                break;
            case 10:
                pageText = Assets.wrap(aboutTexts[0], Res.mainFont, 310);
                break;
            case 14:
                Input.clear();
                // Opens the task board for the current stage and opens the detail panel and the
                // list panel. scrollY starts at the box height, so the detail text scrolls up from
                // below.
                dialogTask = Quest.all[stageIndex - 1];
                taskPage = 0;
                taskRow = 0;
                Sound.mainPanel = Sound.open(taskRect[1], taskRect[2], taskRect[3], taskRect[4], 6, Sound.style, 3);
                scrollY = taskRect[4];
                Sound.choicePanel = Sound.open(taskRect2[1], taskRect2[2], taskRect2[3], taskRect2[4], 6, Sound.style, 3);
                break;
            case 15:
                dialogActor = Flags.speaker(dialogId);
                dialogStr = Flags.dialogTexts[dialogIndex];
                dialogSigns = Flags.dialogSigns[dialogIndex];
                // Mode 1 always uses portrait item 0. Otherwise dialogItem -1 suppresses the
                // portrait, and so does a negative GameData.speakerAnim.
                if (dialogMode == 1) {
                    dialogItem = 0;
                }
                short item = dialogItem;
                if (item != -1 && GameData.speakerAnim >= 0) {
                    short headId = GameData.speakerAnim;
                    int positionX = 30;
                    // dialogStyle 1 puts the portrait at x 280 on the right. Any other style uses
                    // x 30, and drawDialog flips the portrait for the right-hand style.
                    if (dialogStyle == 1) {
                        positionX = 280;
                    }
                    if (dialogAnim == null) {
                        dialogAnim = new Anim(GameData.anims[headId], positionX, 178, item);
                    }
                }
                if (dialogNum == null) {
                    dialogNum = Assets.loadImage("dlgNum");
                }
                textStart = 0;
                textEnd = dialogStr.length();
                dialogColor = 0xFFFFFF;
                // Mode 0 uses a box along the bottom and mode 1 a box near the middle. Modes 2 and
                // 3 hand the text to the marquee that drawStatus draws, through dialogShown and
                // dialogText, and keep the bottom box's place for the caption and its marker.
                switch (dialogMode) {
                    case 0:
                        Sound.mainPanel = Sound.open(10, 178, 300, 48, 6, Sound.style, 3);
                        boxRect = new int[] { 0, 10, 178, 300, 48 };
                        MapRenderer.dirty = true;
                        break;
                    case 1:
                        Sound.mainPanel = Sound.open(20, 90, 280, 60, 6, Sound.style, 3);
                        boxRect = new int[] { 0, 20, 90, 280, 60 };
                        MapRenderer.dirty = true;
                        break;
                    case 2:
                    case 3:
                        dialogShown = true;
                        dialogText = dialogStr;
                        boxRect = new int[] { 0, 10, 178, 300, 48 };
                        MapRenderer.dirty = true;
                        break;
                    default:
                        MapRenderer.dirty = true;
                        break;
                }
                break;
            case 17:
                // The pan starts at the screen centre in 1/256-pixel units: the view origin plus
                // (160, 120), shifted left by 8.
                panX = Config.viewX + 160 << 8;
                panY = Config.viewY + 120 << 8;
                int targetAngle = Assets.angle(targetX - panX, targetY - panY);
                if (panSpeed <= 0) {
                    panSpeed = 1280;
                }
                stepX = Assets.cosStep(panSpeed, targetAngle);
                stepY = Assets.sinStep(panSpeed, targetAngle);
                // Steps equal the pixel distance divided by the pixels per step. With panSpeed 1280 (5
                // px), a target 100 px away takes 20 frames. The division truncates, so a
                // remainder under one step is not travelled.
                stepsLeft = Assets.distance(Math.abs(panX - targetX) >> 8, Math.abs(panY - targetY) >> 8) / (panSpeed >> 8);
                break;
            case 18:
                choiceTitle = GameData.choiceTexts[choiceId];
                choiceSigns = GameData.choiceSigns[choiceId];
                choices = GameData.choiceOptions[choiceId];
                textStart = 0;
                textEnd = choiceTitle.length();
                // There are three visible rows when there are three or more options, and two
                // otherwise. The second argument is the full option count that limits scrolling.
                if (choices.length >= 3) {
                    setChoices((byte) 3, (byte) choices.length);
                } else {
                    setChoices((byte) 2, (byte) choices.length);
                }
                Sound.mainPanel = Sound.open(10, 170, 300, 60, 6, Sound.style, 3);
                boxRect = new int[] { 0, 10, 170, 300, 60 };
                // The choice panel is three text lines tall plus 8, but at least 48, and centred
                // on y 120. A 16-pixel font gives 56 high at y 92.
                int choiceHeight = Math.max(currentGraphics.getFont().getHeight() * 3 + 8, 48);
                int choiceY = 120 - choiceHeight / 2;
                Sound.choicePanel = Sound.open(50, choiceY, 220, choiceHeight, 6, Sound.style, 3);
                boxRect2 = new int[] { 0, 50, choiceY, 220, choiceHeight };
                Input.clear();
                choiceRow = 0;
                break;
            case 20:
                if (MenuScreen.panelImage == null) {
                    MenuScreen.panelImage = Assets.loadImage("UIImg1");
                }
                if (MenuScreen.panelImage2 == null) {
                    MenuScreen.panelImage2 = Assets.loadImage("UIImg2");
                }
                if (MenuScreen.digitImage == null) {
                    MenuScreen.digitImage = Assets.loadImage("shuzigray");
                }
                if (MenuScreen.redDigits == null) {
                    MenuScreen.redDigits = Assets.loadImage("shuzired");
                }
                if (MenuScreen.greenDigits == null) {
                    MenuScreen.greenDigits = Assets.loadImage("shuzigreen");
                }
                MenuScreen.cursorSheet = Assets.loadImage("mouse");
                // The cursor sheet is one strip with one frame per cursorFrames entry. Each frame
                // is cut out at i times the frame width, and the sheet itself is dropped
                // afterwards.
                int frameWidth = MenuScreen.cursorSheet.getWidth() / MenuScreen.cursorFrames.length;
                int frameHeight = MenuScreen.cursorSheet.getHeight();
                for (int i = 0; i < MenuScreen.cursorFrames.length; i++) {
                    MenuScreen.cursorFrames[i] = Image.createImage(MenuScreen.cursorSheet, i * frameWidth, 0, frameWidth, frameHeight, 0);
                }
                MenuScreen.cursorSheet = null;
                break;
            case 21:
                // The settings cursor starts on the current state. 0 when music is on and 1 when
                // it is off, matching handleSound, where 0 switches music on.
                if (Music.enabled) {
                    menuCursor = 0;
                    break;
                }
                menuCursor = 1;
                break;
            case 25:
                Dialog.open();
                break;
            case 26:
                AnimBank.layers = GameData.images;
                break;
            case 27:
                storyIndex = 0;
                if (anim == null) {
                    AnimBank.bindImages("/bin/we.bin", new int[] { 0, 1, 2 }, GameData.menuAnims, GameData.menuImages);
                    anim = new Anim(GameData.menuAnims[2]);
                }
                anim.frame = 0;
                anim.time = 0;
                anim.setX(160);
                anim.setY(100);
                AnimBank.layers = GameData.menuImages;
                fadeState = 0;
                pageIndex = 0;
                fadeTimer = 0;
                fadeAlpha = 255;
                pageText = Assets.wrap(storyPages[storyIndex], Res.mainFont, 300);
                break;
            case 28:
                choiceIndex = 0;
                break;
            case 29:
                // Rotated variants using sprite transforms 6, 5 and 7 are built only when the
                // border set is missing. After the constructor has run, its flipped set stays in
                // place.
                if (borderImages == null) {
                    borderImages = new Image[4];
                }
                if (borderImages[0] == null) {
                    borderImages[0] = Assets.loadImage("border");
                    int w = borderImages[0].getWidth();
                    int h = borderImages[0].getHeight();
                    borderImages[1] = Image.createImage(borderImages[0], 0, 0, w, h, 6);
                    borderImages[2] = Image.createImage(borderImages[0], 0, 0, w, h, 5);
                    borderImages[3] = Image.createImage(borderImages[0], 0, 0, w, h, 7);
                }
                menuCursor = 0;
                break;
            case 32:
                // Each bomb round gets fresh zeroed arrays for the targets, the current digits and
                // the locked flags.
                slotHits = new int[slotCount];
                slotValues = new int[slotCount];
                slotDone = new boolean[slotCount];
                battleFailed = false;
                battleWon = false;
                break;
            default:
                break;
        }
        MapRenderer.dirty = true;
    }

    /**
     * After 61 frames in the logo scene, control passes to scene 22, the sound prompt.
     */
    private static void tickLogo() {
        if (++tick > 60) {
            setScene(22);
        }
    }

    /**
     * Clears per-run combat and gate state before a new game or a load: skills, all effect lists,
     * the opened gates, two script variables, the skill cooldowns and the summon.
     */
    private static void resetSession() {
        Skills.reset();
        Effects.effects.removeAllElements();
        Effects.particles.removeAllElements();
        Effects.labels.removeAllElements();
        for (int i = 0; i < 5; i++) {
            Skills.slots[i] = null;
        }
        Enemy.gateIndex = 0;
        Enemy.gateState = 0;
        for (int i = 0; i < Enemy.opened.length; i++) {
            Enemy.opened[i] = false;
        }
        msgIndex = 0;
        Flags.vars[13] = 0;
        Flags.vars[9] = 0;
        for (int i = 0; i < 3; i++) {
            Hero.skillCooldowns[i] = 0;
        }
        Hero.engaged = false;
        Hero.summon = null;
    }

    /**
     * Draws the scene 28 yes/no prompt. Body lines run from the top, the title for msgIndex sits
     * below them, the two options show arrows on the selected one, and two hint lines come from
     * entries msgIndex*2 and msgIndex*2+1.
     */
    private static void drawYesNoPrompt(Graphics g) {
        clearScreen(g, 0);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < promptBodies.length; i++) {
            g.drawString(promptBodies[i], 160, 5 + Font.getDefaultFont().getHeight() * i, Graphics.HCENTER | Graphics.TOP);
        }
        int afterY = 5 + Font.getDefaultFont().getHeight() * (promptBodies.length + 2);
        g.setColor(0xFF0000);
        g.drawString(promptTitles[msgIndex], 160, afterY - 10, Graphics.HCENTER | Graphics.TOP);
        afterY += Font.getDefaultFont().getHeight();
        g.setColor(0xFFFFFF);
        g.drawString(choiceIndex == 0 ? "> 是 <" : "是", 160, afterY - 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString(choiceIndex == 1 ? "> 否 <" : "否", 160, afterY - 2 + Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFF0000);
        g.drawString(promptHints[msgIndex << 1], 160, 210, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(promptHints[(msgIndex << 1) + 1], 160, 240, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void handleYesNoPrompt() {
        if (Input.isPressed(1)) {
            choiceIndex = 0;
        }
        if (Input.isPressed(2)) {
            choiceIndex = 1;
        }
        // Mask 20480 accepts either of the bits 16384 and 4096 that other screens test alone.
        // "Yes" resets all flags and saved states and travels to map 2 at (344, 216), keeping the
        // hero's facing. "No" unloads and goes back to the main menu.
        if (Input.isPressed(20480)) {
            if (choiceIndex == 1) {
                unload(true);
                setScene(2);
                return;
            }
            msgIndex++;
            clearAllState();
            changeMap(2, 344, 216, hero.getFacing(), false);
            Config.locked = false;
            return;
        }
        if (Input.isPressed(8192)) {
            return;
        }
    }

    /**
     * Advances the story on key 8192, or on every frame once storyIndex reaches 2. A page is three
     * wrapped lines, so (lines + 2) / 3 rounds up: 7 lines give 3 pages.
     */
    private static void handlePageTurn() {
        if (Input.isPressed(8192) || storyIndex == 2) {
            if (pageIndex < (pageText.length + 2) / 3 - 1) {
                pageIndex++;
                fadeState = 0;
                fadeAlpha = 255;
                return;
            }
            // On the last page of the first entry, loads the second entry and restarts the fade.
            // Any later end falls through and starts a new game on map 0.
            if (storyIndex == 0 && pageIndex == (pageText.length + 2) / 3 - 1) {
                fadeState = 0;
                pageIndex = 0;
                fadeAlpha = 255;
                anim.setAction(1);
                storyIndex++;
                pageText = Assets.wrap(storyPages[storyIndex], Res.mainFont, 300);
                return;
            }
            clearAllState();
            sceneSub = 0;
            enterMap(0);
            deleteConfirm = false;
            fadeAlpha = 0;
        }
    }

    /**
     * Plays the menu animation and shows one three-line page of story text under a black cover
     * whose alpha cycles, which makes the pages fade in and out.
     */
    private static void drawPageTurn(Graphics g) {
        clearScreen(g, 0);
        if (anim != null) {
            if (anim.action == 0 && anim.isDone(4) && storyIndex == 0) {
                anim.setAction(0);
            } else if (anim.isDone(4)) {
                anim.setAction(1);
            }
            anim.draw(g);
            anim.advance();
        }
        g.setClip(0, 0, 320, 240);
        int pages = pageText.length;
        // A full cycle is about 32 frames of fading in at 8 alpha a frame from 255, then 41 frames
        // of holding, then 32 frames of fading out, or roughly 105 frames a page.
        if (fadeState == 0) {
            fadeAlpha -= 8;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                if (++fadeTimer > 40) {
                    fadeState = 1;
                    fadeTimer = 0;
                }
            }
        } else if (fadeState == 1) {
            fadeAlpha += 8;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                // When the fade-out finishes the last page, the next story entry is wrapped.
                // fadeState 2 is caught just below and restarts at page 0.
                if (++pageIndex == (pages + 2) / 3) {
                    fadeState = 2;
                    storyIndex++;
                    anim.setAction(1);
                    pageText = Assets.wrap(storyPages[storyIndex], Res.mainFont, 300);
                } else {
                    fadeState = 0;
                }
            }
        }
        if (fadeState == 2) {
            fadeState = 0;
            pageIndex = 0;
        }
        int startLine = 3 * pageIndex;
        for (int i = 0; i < 3 && startLine + i < pageText.length; i++) {
            Assets.drawText(currentGraphics, pageText[i + startLine], 10, 140 + (Res.fontHeight + 3) * i,
                    Graphics.LEFT | Graphics.TOP, 0x1070BA, -1);
        }
        // The cover is the fill colour fadeAlpha << 24 drawn over the three text rows. The text
        // rows start at y 140 and step by fontHeight + 3.
        Assets.fillAlpha(g, 0, 140, 320, (Res.fontHeight + 3) * 3, fadeAlpha << 24);
        // The label changes to skip on the last page of the second entry and on every page of the
        // third.
        if (storyIndex == 1 && pageIndex == (pages + 2) / 3 - 1 || storyIndex == 2) {
            g.drawString("跳过", 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        g.drawString("翻页", 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Main menu. The cursor moves before any popup is checked, so the arrow keys still move it
     * while a message is shown.
     */
    private static void handleMenu() {
        moveMenuCursor(mainMenuItems.length);
        int cursor = menuCursor;
        // The no-save message takes any key to dismiss and blocks all other actions until then.
        if (saveMessageShown) {
            if (Input.anyPressed()) {
                saveMessageShown = false;
            }
            return;
        }
        // With the delete prompt open, confirm wipes the save and starts map 0 and 8192 cancels.
        // Every other key is ignored.
        if (deleteConfirm) {
            if (!Input.isPressed(20480)) {
                if (Input.isPressed(8192)) {
                    deleteConfirm = false;
                }
                return;
            }
            resetSession();
            SaveStore.delete();
            sceneSub = 0;
            enterMap(0);
            deleteConfirm = false;
        } else if (Input.isPressed(20480)) {
            // New game and continue are refused when both emulator checks agree. The menu then
            // stays as it is.
            if ((cursor == 0 || cursor == 1) && isEmulator() && isEmulatorFlag) {
                System.out.println("不能在模拟器上运行");
                return;
            }
            switch (cursor) {
                case -3:
                    setScene(29);
                    break;
                // A new game always clears flags and session state first. When a save exists it
                // only raises the delete prompt, and the prompt starts the game once it is
                // confirmed.
                case 0:
                    clearAllState();
                    resetSession();
                    Sound.slots[15] = 0;
                    if (SaveStore.exists()) {
                        deleteConfirm = true;
                        break;
                    }
                    sceneSub = 0;
                    enterMap(0);
                    return;
                case 5:
                    setScene(9);
                    return;
                case 4:
                    setScene(10);
                    return;
                case 2:
                    Dialog.update(true);
                    return;
                case 1:
                    resetSession();
                    // A successful load sets sceneSub 1 and enters whatever mapId holds after the
                    // load. A failed load shows the no-save message instead.
                    if (SaveStore.load("JGZ_GAME", 1)) {
                        sceneSub = 1;
                        enterMap(mapId);
                        return;
                    }
                    saveMessageShown = true;
                    return;
                case 3:
                    setScene(21);
                    return;
                case 6:
                    setScene(8);
                    return;
                default:
                    break;
            }
        }
    }

    // 上下移动菜单光标，跳过空项
    private static boolean moveMenuCursor(int itemCount) {
        // Mask 5 moves up and mask 10 moves down, and both wrap at the ends. Blank names are
        // skipped only in the pause menu (scene 7) and the main menu (scene 2). The method returns
        // true only for an upward move.
        if (Input.isPressed(5)) {
            menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
            if (scene == 7) {
                while (pauseMenuItems[menuCursor].equals("")) {
                    menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
                }
            }
            if (scene == 2) {
                while (mainMenuItems[menuCursor].equals("")) {
                    menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
                }
            }
            return true;
        }
        if (Input.isPressed(10)) {
            menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
            if (scene == 7) {
                while (pauseMenuItems[menuCursor].equals("")) {
                    menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
                }
            }
            if (scene == 2) {
                while (mainMenuItems[menuCursor].equals("")) {
                    menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
                }
            }
        }
        return false;
    }

    /**
     * Exit confirmation. Confirm sets exitRequested, which the next paint acts on by destroying
     * the app. If the confirmation was opened from the pause menu, the world data is unloaded
     * first.
     */
    private static void handleExit() {
        if (Input.isPressed(20480)) {
            if (prevScene == 7) {
                unload(true);
            }
            exitRequested = true;
            return;
        }
        if (Input.isPressed(8192)) {
            setScene(prevScene);
        }
    }

    /**
     * Draws the two soft-key labels in the bottom corners, the left one left-aligned at x 0 and
     * the right one right-aligned at x 320. A null text skips that side.
     */
    public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int color, int outlineColor) {
        g.setClip(0, 0, 320, 240);
        if (leftLabel != null) {
            Assets.drawText(g, leftLabel, 0, 240 - Res.fontHeight, Graphics.LEFT | Graphics.TOP, color, outlineColor);
        }
        if (rightLabel != null) {
            Assets.drawText(g, rightLabel, 320, 240 - Res.fontHeight, Graphics.RIGHT | Graphics.TOP, color, outlineColor);
        }
    }

    /**
     * Fills a full-width black band, then restores the whole-screen clip that the following draws
     * expect.
     */
    private static void clearBand(Graphics g, int unused1, int y, int h) {
        g.setClip(0, y, 320, h);
        g.setColor(0);
        g.fillRect(0, y, 320, h);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Blanks 20-pixel bands at the top and bottom and draws three shaded lines along the inner
     * edge of each band.
     */
    public static void drawBands(Graphics g, int unused) {
        clearBand(g, 0, 0, 20);
        g.setColor(0xADC1C7);
        g.drawLine(0, 22, 320, 22);
        g.setColor(0xC4CCCE);
        g.drawLine(0, 21, 320, 21);
        g.setColor(0xD9E2E5);
        g.drawLine(0, 20, 320, 20);
        clearBand(g, 0, 220, 20);
        g.setColor(0xADC1C7);
        g.drawLine(0, 220, 320, 220);
        g.setColor(0xC4CCCE);
        g.drawLine(0, 219, 320, 219);
        g.setColor(0xD9E2E5);
        g.drawLine(0, 218, 320, 218);
    }

    /**
     * One frame of the scene 17 camera pan. Once stepsLeft reaches zero, the script scene 16
     * resumes. Positions stay in 1/256 pixels and are shifted down before Config.moveTo.
     */
    private static void stepMove() {
        if (stepsLeft == 0) {
            setScene(16);
            return;
        }
        stepsLeft--;
        panX += stepX;
        panY += stepY;
        Config.moveTo(panX >> 8, panY >> 8);
        updateTrack();
    }

    /**
     * Rebuilds the actor pool and the per-map tables for a freshly loaded map. It must run after
     * the loading steps have set up MapRenderer.tileMap and GameData.actorData.
     */
    private static void enterWorld() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].anim != null) {
                actors[i].anim.release();
                actors[i].anim = null;
            }
        }
        if (hero == null) {
            hero = new Hero();
        }
        hero.anim = null;
        actors[0] = hero;
        // Puts all 120 indices on the free list in order 0, 1, … 119, with the active list empty.
        // The end markers are set just after the loop.
        for (int i = 0; i < 120; i++) {
            nextLink[i] = (short) (i + 1);
            prevLink[i] = (short) (i - 1);
            actors[i].ownerId = -1;
        }
        prevLink[0] = -1;
        nextLink[119] = -1;
        headActor = -1;
        freeHead = 0;
        // Every map actor starts unspawned. Its bounds are turned into a bitmask of the 256-unit
        // cells it covers, with cell (x, y) at bit y * rowWidth + x. On a 1024-wide map rowWidth
        // is 4, so bounds spanning cells x 1–2 and y 0–1 set bits 1, 2, 5 and 6.
        for (int i = 0; i < GameData.actorCount; i++) {
            actorSlot[i] = -1;
            readBounds(i, Actor.tmpRect);
            // 计算对象所占地图格子的位掩码
            long mask = 0L;
            short[] grid = Actor.tmpRect;
            // The last cell indices of the map. The bounds are clamped to these and to zero before
            // the bits are set.
            int maxTX = MapRenderer.tileMap.pixelWidth - 1 >> 8;
            int maxTY = MapRenderer.tileMap.pixelHeight - 1 >> 8;
            int x2 = grid[2] >> 8;
            if (x2 > maxTX) {
                x2 = maxTX;
            }
            int y2 = grid[3] >> 8;
            if (y2 > maxTY) {
                y2 = maxTY;
            }
            int y1 = grid[1] >> 8;
            if (y1 < 0) {
                y1 = 0;
            }
            int x1 = grid[0] >> 8;
            if (x1 < 0) {
                x1 = 0;
            }
            int rowWidth = maxTX + 1;
            long bits = 1L << y1 * rowWidth;
            for (; y1 <= y2; y1++) {
                for (int x = x1; x <= x2; x++) {
                    mask |= bits << x;
                }
                bits <<= rowWidth;
            }
            actorMask[i] = mask;
        }
        Actor.frameCounter = 0;
        Config.locked = false;
        Sound.resetEffects();
        // Pool slot 0 is the free head at this point, so forcing map actor 0 spawns it into the
        // slot that holds the hero object.
        spawnActor(0, true);
        hero.activate();
        Flags.waiting = false;
        hero.followCamera();
        Config.update(false);
        Flags.actCount = 0;
        Flags.moveCount = 0;
        forceRedraw = true;
        Sound.offsetX = 0;
        Sound.offsetY = 0;
        Input.clear();
        mapRenderer.updateView(Config.viewX, Config.viewY, forceRedraw);
        System.gc();
        pendingEvents.removeAllElements();
        // Clears the ten Pet groups that processActors fills on the special maps.
        for (int i = 0; i < 10; i++) {
            Pet.groupCounts[i][0] = 0;
            for (int j = 0; j < 10; j++) {
                Pet.groupMembers[i][j] = 0;
            }
        }
        // One pass of processActors spawns every actor that is in view or always active before the
        // first frame is drawn.
        processActors();
    }

    /**
     * loadPercent climbs one per frame, so the loading screen lasts at least 100 frames even when
     * loadStep reaches 100 sooner.
     */
    private static void updateLoading() {
        loadPercent++;
        loadPercent = Math.min(100, loadPercent);
        if (loadPercent >= 100 && loadStep >= 100) {
            loadPercent = 0;
            // Finishes the load according to sceneSub. Each case calls enterWorld before it places
            // the hero, and each ends in scene 4, or in scene 16 for a link that asked for it.
            switch (sceneSub) {
                case 0:
                    setScene(4);
                    for (int i = 0; i < Chest.slots.length; i++) {
                        Chest.slots[i] = null;
                    }
                    enterWorld();
                    hero.initNewGame();
                    // Only a new game on map 0 gets the starting kit: full energy, the first
                    // unlock of each of three menus, the starting skills, and full HP and MP.
                    if (mapId == 0) {
                        Hero.energy = Hero.energyMax;
                        for (int i = 0; i < 3; i++) {
                            MenuScreen.learnedSkills[i][0] = true;
                        }
                        Skills.learn(0, 2, 1);
                        Skills.learn(0, 9, 1);
                        Skills.learn(0, 12, 1);
                        Skills.learn(0, 19, 1);
                        Skills.equip(0);
                        Skills.equip(0);
                        Skills.equip(0);
                        Skills.equip(0);
                        Skills.learn(1, 0, 3);
                        Skills.learn(1, 4, 3);
                        // Attributes 2/3 and 0/1 are current/maximum pairs, the same pairs
                        // drawPanel draws as the mpW and hpW bars.
                        hero.stats[2] = hero.stats[3];
                        hero.stats[0] = hero.stats[1];
                    }
                    Enemy.gateState = 0;
                    Enemy.gateIndex = 0;
                    Flags.triggered = false;
                    for (int i = 0; i < Enemy.opened.length; i++) {
                        Enemy.opened[i] = false;
                    }
                    break;
                case 1:
                    enterWorld();
                    // Restores the hero and its position from the save, then reapplies the saved
                    // actor states for this map once the actors have been spawned.
                    hero.copyFrom(SaveStore.hero);
                    hero.init();
                    hero.refreshStats(hero.stats[37], false);
                    hero.posX = SaveStore.hero.posX;
                    hero.posY = SaveStore.hero.posY;
                    hero.followCamera();
                    Config.update(false);
                    restoreActorState(mapId);
                    setScene(4);
                    break;
                case 2:
                    // A map link places the hero at arriveX/arriveY, facing the direction stored
                    // in arriveFacing, and reapplies this map's saved actor states.
                    enterWorld();
                    hero.refreshStats(hero.stats[37], false);
                    hero.setPosition(arriveX, arriveY);
                    hero.setDirection(Actor.directionFor(arriveFacing));
                    hero.changeAction(0, -1, true);
                    restoreActorState(mapId);
                    hero.followCamera();
                    Config.update(false);
                    if (arriveScript) {
                        setScene(16);
                        break;
                    }
                    setScene(4);
                    break;
                default:
                    break;
            }
            // Variables of scope 3 reset only on a map link, and variables of scope 2 reset on
            // every map entry.
            if (sceneSub == 2) {
                for (int i = 0; i < Flags.vars.length; i++) {
                    if (Flags.varScopes[i] == 3) {
                        Flags.vars[i] = 0;
                    }
                }
            }
            if (Hero.summon != null) {
                Hero.summon.setActive(false);
                Hero.summon = null;
            }
            for (int i = 0; i < Flags.vars.length; i++) {
                if (Flags.varScopes[i] == 2) {
                    Flags.vars[i] = 0;
                }
            }
            Effects.effects.removeAllElements();
            Effects.particles.removeAllElements();
            Effects.labels.removeAllElements();
            Sound.setMode(1, 1);
            Input.clear();
            Config.update(false);
            Sound.resetEffects();
            if (Music.enabled) {
                Music.play();
            }
            Hero.stateTimer = 0;
        }
    }

    /**
     * Help paging. 8 shows the next page and 4 the previous one, both clamped at the ends. Back
     * returns to menu page 6 when the help was opened from the menu screen, and otherwise to the
     * previous scene.
     */
    private static void handleHelp() {
        if (Input.isPressed(8192)) {
            if (MenuScreen.returnToSettings) {
                setScene(20);
                MenuScreen.open(6);
                return;
            }
            setScene(prevScene);
        }
        if (Input.isPressed(8)) {
            if (pageCursor < pageTotal - 1) {
                pageCursor++;
                return;
            }
        } else if (Input.isPressed(4) && pageCursor > 0) {
            pageCursor--;
        }
    }

    private static void drawHelpPages(Graphics g) {
        clearScreen(g, 0);
        Graphics g2 = g;
        // Seven lines make a page, so 15 wrapped lines give (14 / 7) + 1 = 3 pages. An
        // out-of-range cursor is wrapped back into range by a modulo.
        pageTotal = (pageText.length - 1) / 7 + 1;
        if (pageCursor >= pageTotal || pageCursor < 0) {
            pageCursor = (pageCursor + pageTotal) % pageTotal;
        }
        int index = pageCursor * 7;
        for (int i = 0; i < 7 && index + i < pageText.length; i++) {
            Assets.drawText(g2, pageText[index + i], 160, 30 + (Res.fontHeight + 3) * i, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, -1);
        }
        if (pageCursor != 0) {
            Assets.drawText(g2, "<<", 145, 215, Graphics.HCENTER | Graphics.TOP, 0xFFCF00, -1);
        }
        if (pageCursor != pageTotal - 1) {
            Assets.drawText(g2, ">>", 175, 215, Graphics.HCENTER | Graphics.TOP, 0xFFCF00, -1);
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.drawString("返回", 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The credits scroll 4 pixels a frame, because tick goes up by 2 and the text is drawn 2 ×
     * tick above the bottom edge.
     */
    private static void tickScroll() {
        tick += 2;
        if (Input.isPressed(8192)) {
            setScene(prevScene);
        }
    }

    /**
     * Pause menu. Resume returns to the scene that was left only when that was the world (4) or a
     * script (16); otherwise it goes to 4. Return to main menu unloads the world first.
     */
    private static void handlePauseMenu() {
        moveMenuCursor(pauseMenuItems.length);
        if (Input.isPressed(20480)) {
            switch (menuCursor) {
                case -1:
                    setScene(30);
                    return;
                case 0:
                    if (prevScene != 4 && prevScene != 16) {
                        setScene(4);
                        return;
                    }
                    setScene(prevScene);
                    return;
                case 1:
                    setScene(9);
                    return;
                case 2:
                    setScene(21);
                    return;
                case 3:
                    unload(true);
                    setScene(2);
                    break;
                default:
                    break;
            }
            return;
        }
        if (Input.isPressed(8192)) {
            setScene(4);
        }
    }

    /**
     * Dims the world view, then draws the menu over it. The selected item is drawn a second time
     * in white.
     */
    private static void drawPauseMenu(Graphics g) {
        drawWorld(g);
        g.setClip(0, 0, 320, 240);
        Assets.fillAlpha(g, 0, 0, 320, 240, 0x60404040);
        Sound.drawPanel(g, 80, 30, 160, 180, 0);
        // On maps 12 and 13 item 0 is left out of the list, although the highlight is still drawn
        // on whatever row the cursor is on.
        if (mapId != 12 && mapId != 13) {
            for (int i = 0; i < pauseMenuItems.length; i++) {
                Assets.drawText(g, pauseMenuItems[i], 160, 60 + (Res.fontHeight + 5) * i, Graphics.HCENTER | Graphics.TOP, 0xFFCF00,
                        0x8D560F);
            }
            Assets.drawText(g, pauseMenuItems[menuCursor], 160, 60 + (Res.fontHeight + 5) * menuCursor, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF,
                    0x9F5400);
            return;
        }
        for (int i = 1; i < pauseMenuItems.length; i++) {
            Assets.drawText(g, pauseMenuItems[i], 160, 60 + (Res.fontHeight + 5) * i, Graphics.HCENTER | Graphics.TOP, 0xFFCF00,
                    0x8D560F);
        }
        Assets.drawText(g, pauseMenuItems[menuCursor], 160, 60 + (Res.fontHeight + 5) * menuCursor, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF,
                0x9F5400);
    }

    /**
     * Scene 31 only waits for back and returns to the previous scene.
     */
    private static void handleBack() {
        if (Input.isPressed(8192)) {
            setScene(prevScene);
        }
    }

    /**
     * Death screen. Any key goes to the main menu, and the world was already unloaded when the
     * death was detected.
     */
    private static void handleDeathScreen() {
        if (Input.anyPressed()) {
            setScene(2);
        }
    }

    /**
     * Sound settings. Row 0 turns music on and starts it, and any other row turns it off. Both
     * actions and back return to the previous scene.
     */
    private static void handleSound() {
        moveMenuCursor(Res.soundOptions.length);
        if (Input.isPressed(20480)) {
            if (menuCursor == 0) {
                Music.enabled = true;
                Music.play();
            } else {
                Music.enabled = false;
                Music.stop();
            }
            setScene(prevScene);
            return;
        }
        if (Input.isPressed(8192)) {
            setScene(prevScene);
        }
    }

    private static void drawSoundSettings(Graphics g) {
        clearScreen(g, 0);
        for (int i = 0; i < Res.soundOptions.length; i++) {
            Assets.drawText(g, Res.soundOptions[i], 160, 80 + (Res.fontHeight + 5) * i, Graphics.HCENTER | Graphics.TOP, 0xFFCF00, -1);
        }
        Assets.drawText(g, Res.soundOptions[menuCursor], 160, 80 + (Res.fontHeight + 5) * menuCursor, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x9F5400);
        drawSoftKeys(g, Res.selectKeys[0], Res.selectKeys[1], 0xFFCF00, -1);
    }

    /**
     * Startup sound question. Confirm enables music and back disables it, and both then open the
     * main menu.
     */
    private static void handleSoundPrompt() {
        if (Input.isPressed(20480)) {
            tmpImage = null;
            Music.enabled = true;
            setScene(2);
            if (!SaveStore.exists()) {
                menuCursor = 0;
                return;
            }
        } else if (Input.isPressed(8192)) {
            tmpImage = null;
            Music.enabled = false;
            setScene(2);
            if (!SaveStore.exists()) {
                menuCursor = 0;
            }
        }
    }

    public static void bindImages() {
        AnimBank.layers = GameData.images;
    }

    /**
     * Draws the world and HUD for scene 4 and also ticks per-frame HUD state: the timer countdown,
     * energy regeneration and skill cooldowns. The timers therefore advance only while this scene
     * is drawn.
     */
    private static void drawStatus(Graphics g) {
        drawWorldView(g);
        if (showTimer || Hero.timedMode) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFF0000);
            String timeStr = "";
            // playTime is in milliseconds. 3725000 gives 3725 s, shown as 1 hour 2 minutes 5
            // seconds; zero hours or minutes are left out.
            long clock = (long) playTime / 1000L;
            if (clock / 3600L > 0L) {
                timeStr = timeStr + clock / 3600L + "小时";
                clock %= 3600L;
            }
            if (clock / 60L > 0L) {
                timeStr = timeStr + clock / 60L + "分";
                clock %= 60L;
            }
            g.drawString(timeStr + clock + "秒", 50, 58, Graphics.LEFT | Graphics.TOP);
            // The countdown pauses while timerPaused or Pet.frozen is set.
            if (!timerPaused && !Pet.frozen) {
                playTime -= 50;
            }
            if (buffImage == null) {
                buffImage = Assets.loadImage("buff");
            }
            // Buff icons are 25 px frames in one strip, and slot 3's id minus 15 selects the
            // frame, so id 17 reads from x 50. Slot 3 must hold a skill whenever the timer is
            // shown.
            g.drawRegion(buffImage, (Skills.slots[3].id - 15) * 25, 0, 25, 25,
                    0, 5, 54, Graphics.LEFT | Graphics.TOP);
            String buffTimeStr = null;
            if (Skills.slots[3].id - 15 == 0) {
                buffTimeStr = "连击数以" + Skills.slots[3].values[0] + "倍增加";
            } else if (Skills.slots[3].id - 15 == 1) {
                buffTimeStr = "连击伤害以" + Skills.slots[3].values[1] + "倍增加";
            } else if (Skills.slots[3].id - 15 == 2) {
                // These values count frames, so dividing by 20 gives seconds at 50 ms a frame. A
                // value of 200 reads as 10 seconds.
                buffTimeStr = Skills.slots[3].values[2] / 20 + "秒内取消所有技能冷却时间";
            } else if (Skills.slots[3].id - 15 == 3) {
                buffTimeStr = "宠物可攻击持续" + Skills.slots[3].values[3] / 20 + "秒";
            } else if (Skills.slots[3].id - 15 == 4) {
                buffTimeStr = "主角攻击伤害加成" + Skills.slots[3].values[4] + "%";
            }
            // The dark backing is sized from the character count times charWidth and sits one
            // pixel up-left of the text.
            Assets.fillAlpha(g, 5, 81, buffTimeStr.length() * Res.charWidth,
                    Res.fontHeight + 2, 0x80000000);
            if (Skills.slots[3].id - 15 == 0) {
                Assets.drawText(g, buffTimeStr, 6, 82, Graphics.LEFT | Graphics.TOP, 0xFFFF00, -1);
            } else if (Skills.slots[3].id - 15 == 1) {
                Assets.drawText(g, buffTimeStr, 6, 82, Graphics.LEFT | Graphics.TOP, 0xFFFF00, -1);
            } else if (Skills.slots[3].id - 15 == 2) {
                Assets.drawText(g, buffTimeStr, 6, 82, Graphics.LEFT | Graphics.TOP, 0xFFFF00, -1);
            } else if (Skills.slots[3].id - 15 == 3) {
                Assets.drawText(g, buffTimeStr, 6, 82, Graphics.LEFT | Graphics.TOP, 0xFFFF00, -1);
            } else if (Skills.slots[3].id - 15 == 4) {
                Assets.drawText(g, buffTimeStr, 6, 82, Graphics.LEFT | Graphics.TOP, 0xFFFF00, -1);
            }
            if (playTime < 0) {
                showTimer = false;
                Hero.timedMode = false;
            }
        }
        // The cast bar hangs 65 px above the hero in screen space and is 40 px wide at full.
        // castProgress runs 0 to 20, so 10 fills half.
        if (Hero.showCastBar) {
            int barX = (hero.posX >> 8) - Config.origin[0];
            int barY = (hero.posY >> 8) - Config.origin[1];
            barX -= 24;
            barY -= 65;
            g.setColor(0xE8E879);
            g.drawRoundRect(barX, barY, 41, 5, 2, 2);
            g.setColor(0xFF0000);
            g.fillRect(barX + 1, barY + 1, 40, 4);
            g.setColor(0xFFFFFF);
            g.fillRect(barX + 1, barY + 1, 40 * Hero.castProgress / 20, 4);
        }
        // Energy regenerates by one per drawn frame, up to energyMax.
        if (++Hero.energy >= Hero.energyMax) {
            Hero.energy = Hero.energyMax;
        }
        // Cooldowns tick down by one a frame, except while the buff with id 17 is timed and
        // freeCooldownTicks is still positive. During that time every cooldown is held at zero and
        // the free ticks count down instead.
        if (!Hero.timedMode || Skills.slots[3].id != 17 || Hero.freeCooldownTicks <= 0) {
            for (int i = 0; i < Hero.skillCooldowns.length; i++) {
                if (Hero.skillCooldowns[i] > 0) {
                    Hero.skillCooldowns[i]--;
                }
            }
        } else {
            Hero.freeCooldownTicks--;
            for (int i = 0; i < Hero.skillCooldowns.length; i++) {
                Hero.skillCooldowns[i] = 0;
            }
        }
        if (!Enemy.hideHud) {
            drawPanel(g);
        }
        // Modes 2 and 3 of scene 15 show their text as a marquee on a dark strip at y 131.
        if (dialogShown) {
            Rect rcol = new Rect(0, 131, 320, Res.fontHeight);
            Assets.fillAlpha(g, 0, 131, 320, Res.fontHeight, 0x80000000);
            TextDraw.drawMarquee(g, dialogText, rcol, 0xFFFFFF, -1);
        }
        // Set to 50 after a failed bomb round. The prompt to keep defusing shows for 50 frames
        // under the top bar.
        if (bannerTimer > 0) {
            bannerTimer--;
            Assets.fillAlpha(g, 160 - 4 * Res.charWidth, uiTop.getHeight() + 30, 8 * Res.charWidth, Res.fontHeight, 0x90000000);
            g.setColor(0xFFFF00);
            g.drawString("按5键继续拆弹", 160 - 4 * Res.charWidth + 2, uiTop.getHeight() + 30, Graphics.LEFT | Graphics.TOP);
        }
        // Finished effects are removed and the index steps back to stay on the next one. The loop
        // stops after the first effect that is not blocking, so effects after it wait their turn.
        for (int i = 0; i < effectList.size(); i++) {
            Effect eff = (Effect) effectList.elementAt(i);
            if (eff.draw(g)) {
                effectList.removeElementAt(i);
                i--;
            }
            if (!eff.isBlocking()) {
                break;
            }
        }
        Hero.drawOverlay(g);
    }

    /**
     * Draws the top status bars, the bottom bar, the sliding task strip, the cooldown covers and
     * the digit counters. The images are loaded on first use and kept.
     */
    private static void drawPanel(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (uiTop == null) {
            uiTop = Assets.loadImage("uiTop");
        }
        if (uiTop1 == null) {
            uiTop1 = Assets.loadImage("uiTop1");
        }
        if (uiTop2 == null) {
            uiTop2 = Assets.loadImage("uiTop2");
        }
        if (uiTop3 == null) {
            uiTop3 = Assets.loadImage("uiTop3");
        }
        if (uiTop4 == null) {
            uiTop4 = Assets.loadImage("uiTop4");
        }
        if (uiBottom == null) {
            uiBottom = Assets.loadImage("uiBottom");
        }
        if (uiBottomPanel == null) {
            uiBottomPanel = Assets.loadImage("uiBottom3");
        }
        if (uiBottom0 == null) {
            uiBottom0 = Assets.loadImage("uiBottom0");
        }
        if (uiBottom7 == null) {
            uiBottom7 = Assets.loadImage("uiBottom7");
        }
        if (levelDigits == null) {
            levelDigits = Assets.loadImage("Levshuzi");
        }
        if (hpDigits == null) {
            hpDigits = Assets.loadImage("HPshuzi");
        }
        // The task strip slides 3 px a frame between 0 and 24, so it opens or closes in 8 frames.
        // Closing also resets the scroll.
        if (taskStripOpen) {
            if (panelY >= 24) {
                panelY = 24;
            } else {
                panelY += 3;
            }
        } else {
            TextDraw.resetScroll();
            if (panelY <= 0) {
                panelY = 0;
            } else {
                panelY -= 3;
            }
        }
        if (panelY != 0) {
            Assets.fillAlpha(g, 0, 240 - uiBottomPanel.getHeight() - panelY, 320, Res.fontHeight + 2, 0x90000000);
        }
        // The task text is rebuilt only when the strip is fully open. A change of task id restarts
        // the scroll.
        if (panelY == 24) {
            String taskStr = "";
            int[] taskIds = Flags.activeTasks();
            MenuScreen.taskLines = new String[taskIds.length][2];
            for (int i = 0; i < taskIds.length; i++) {
                MenuScreen.taskLines[i][0] = Item.all[taskIds[i]].title;
                if (lastTaskId != taskIds[i]) {
                    TextDraw.resetScroll();
                }
                lastTaskId = taskIds[i];
                if (Item.all[taskIds[i]].status == 99) {
                    MenuScreen.taskLines[i][0] = MenuScreen.taskLines[i][0] + "(未提交)";
                } else {
                    MenuScreen.taskLines[i][0] = MenuScreen.taskLines[i][0] + "(未完成)";
                }
                MenuScreen.taskLines[i][1] = Item.all[taskIds[i]].description;
            }
            if (MenuScreen.taskLines.length == 0) {
                taskStr = "无任务";
            } else {
                // Each pass overwrites taskStr, so the scrolling line shows the last active task.
                for (int i = 0; i < MenuScreen.taskLines.length; i++) {
                    taskStr = MenuScreen.taskLines[i][0] + "：" + MenuScreen.taskLines[i][1];
                }
            }
            int width = uiBottomPanel.getWidth();
            int height = uiBottomPanel.getHeight();
            Rect rcol = new Rect(width, 240 - height - panelY, 320 - width * 2, Res.fontHeight + 1);
            TextDraw.drawScrolling(g, taskStr, rcol, 0xFFFFFF, -1);
        }
        // The bottom panel image is drawn at the right edge and again with transform 2, the
        // mirrored copy, at the left edge. Both move up with panelY.
        g.drawImage(uiBottomPanel, 320, 240 - panelY, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawRegion(uiBottomPanel, 0, 0, uiBottomPanel.getWidth(), uiBottomPanel.getHeight(),
                2, 0, 240 - panelY, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(uiTop, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(uiBottom, 0, 240, Graphics.LEFT | Graphics.BOTTOM);
        // Bars are cropped in proportion to current over maximum. With HP 50 of 200 and an 80 px
        // image, hpW is 20. Attributes 35 and 11 form the third bar.
        int hpW = hero.stats[0] * uiTop1.getWidth() / hero.stats[1];
        int mpW = hero.stats[2] * uiTop2.getWidth() / hero.stats[3];
        int expW = hero.stats[35] * uiTop3.getWidth() / hero.stats[11];
        g.drawRegion(uiTop1, 0, 0, hpW, uiTop1.getHeight(), 0,
                39, 8, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(uiTop2, 0, 0, mpW, uiTop2.getHeight(), 0,
                40, 17, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(uiTop3, 0, 0, expW, uiTop3.getHeight(), 0,
                40, 25, Graphics.LEFT | Graphics.TOP);
        // energyW scales the energy bar width by Hero.energy over energyMax.
        int energyW = uiTop4.getWidth() * Hero.energy / Hero.energyMax;
        // 能量满时闪烁
        if (Hero.energy == Hero.energyMax && ++barFrame > 2) {
            // At full energy, barFrame counts 1, 2, 3, 4 and then wraps to 0. The bar shows only
            // on frames 1 and 2, so it blinks with a period of four frames.
            if (barFrame >= 4) {
                barFrame = 0;
            }
        } else {
            g.drawRegion(uiTop4, 0, 0, energyW, uiTop4.getHeight(), 0,
                    41, 33, Graphics.LEFT | Graphics.TOP);
        }
        // A cooldown of 400 covers the whole slot and 200 covers half. Slots 0, 1 and 2 sit at x
        // 142, 203 and 172.
        for (int i = 0; i < Hero.skillCooldowns.length; i++) {
            if (Hero.skillCooldowns[i] > 0) {
                if (i == 0) {
                    g.drawRegion(uiBottom7, 0, 0, uiBottom7.getWidth(), uiBottom7.getHeight() * Hero.skillCooldowns[i] / 400, 0, 142,
                            218, Graphics.LEFT | Graphics.TOP);
                } else if (i == 1) {
                    g.drawRegion(uiBottom7, 0, 0, uiBottom7.getWidth(), uiBottom7.getHeight() * Hero.skillCooldowns[i] / 400, 0, 203,
                            218, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawRegion(uiBottom7, 0, 0, uiBottom7.getWidth(), uiBottom7.getHeight() * Hero.skillCooldowns[i] / 400, 0, 172,
                            218, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Digits are drawn right to left, 6 px apart, from x 28, or from x 31 for two digits.
        // Level 12 draws 2 at 31 and 1 at 25, and level 0 draws nothing.
        int level = hero.stats[19];
        int levelX = (level > 9 ? 31 : 28);
        while (level > 0) {
            int digit = level % 10;
            g.drawRegion(levelDigits, digit * 5, 0, 5, 8, 0, levelX, 39, 0);
            levelX -= 6;
            level /= 10;
        }
        int expVal = 0;
        int spiritVal = 0;
        // Gem types up to 2 add to expVal, types 4–6 add to spiritVal, and type 3 adds to both.
        // Both totals use the 3-pixel HP digit strip.
        for (int i = 0; i < Skills.gems.size(); i++) {
            Buff buff = (Buff) Skills.gems.elementAt(i);
            if (buff.type <= 2) {
                expVal += buff.count;
            } else if (buff.type >= 4 && buff.type <= 6) {
                spiritVal += buff.count;
            } else if (buff.type == 3) {
                expVal += buff.count;
                spiritVal += buff.count;
            }
        }
        levelX = (expVal > 9 ? 65 : 64);
        while (expVal > 0) {
            int digit = expVal % 10;
            g.drawRegion(hpDigits, digit * 3, 0, 3, 5, 0, levelX + 24, 233, 0);
            levelX -= 4;
            expVal /= 10;
        }
        levelX = (spiritVal > 9 ? 93 : 92);
        while (spiritVal > 0) {
            int digit = spiritVal % 10;
            g.drawRegion(hpDigits, digit * 3, 0, 3, 5, 0, levelX + 27, 233, 0);
            levelX -= 4;
            spiritVal /= 10;
        }
    }

    /**
     * Draws back to front: clear, world, middle layer, effects, front layer. Sound.update runs
     * first, once per drawn frame.
     */
    private static void drawWorldView(Graphics g) {
        clearScreen(g, 0);
        Sound.update();
        drawWorld(g);
        Sound.drawMiddle(g);
        Effects.draw(g);
        Sound.drawFront(g);
    }

    /**
     * Scene 19 keeps actors and the script running without a HUD, then redraws the map only where
     * needed after the first forced redraw.
     */
    private static void refreshWorld() {
        processActors();
        updateCursorTrack();
        mapRenderer.updateView(Config.viewX, Config.viewY, forceRedraw);
        forceRedraw = false;
    }

    /**
     * Resets the highlight and the scroll window for a new choice list.
     */
    private static void setChoices(byte rows, byte count) {
        choiceRows = rows;
        choiceCount = count;
        choiceRow = 0;
        choiceScroll = 0;
    }

    /**
     * Up and down move the highlight and wrap at both ends. The scroll window keeps the highlight
     * inside choiceRows visible rows, and each key press is consumed with Input.clear.
     */
    private static void updateChoice() {
        updateActors();
        if (Input.isPressed(1)) {
            choiceRow--;
            if (choiceRow < choiceScroll) {
                choiceScroll--;
            }
            if (choiceRow == -1) {
                choiceRow = choices.length - 1;
                choiceScroll = (byte) (choiceCount - choiceRows);
            }
            Input.clear();
        } else if (Input.isPressed(2)) {
            // With 5 options and 3 rows, moving down from row 2 to 3 passes 3 ≥ 3 and 0 + 3 < 5,
            // so the window moves to rows 1–3. Row 4 moves it to 2–4, and row 5 wraps to row 0.
            choiceRow++;
            if (choiceRow >= choiceRows
                    && choiceRow <= choiceCount
                    && choiceScroll + choiceRows < choiceCount) {
                choiceScroll++;
            }
            if (choiceRow == choices.length) {
                choiceRow = 0;
                choiceScroll = 0;
            }
            Input.clear();
        }
        // Key 8 pages the question text. After the last page it shows the whole text from the
        // start again.
        if (Input.isPressed(8)) {
            if (textEnd == choiceTitle.length()) {
                textStart = 0;
                textEnd = choiceTitle.length();
            } else {
                textStart = textEnd;
                textEnd = choiceTitle.length();
            }
            Input.clear();
        }
        // The chosen row is stored for the script at choiceResults[choiceId], and the script
        // scene 16 resumes.
        if (Input.isPressed(16384) && choiceRow != -1) {
            GameData.choiceResults[choiceId] = choiceRow;
            setScene(16);
            Input.clear();
        }
    }

    /**
     * Draws the question text character by character in the bottom box, then the option list. Text
     * signs can force a line break or change the style at given character positions.
     */
    private static void drawChoice(Graphics g) {
        drawWorldView(g);
        if (Sound.panelOpen) {
            String line = choiceTitle;
            short[] signs = choiceSigns;
            int[] box = boxRect;
            int textX = box[1] + 6;
            int textY = box[2] + 3;
            int lineCount = 0;
            g.setColor(dialogColor);
            g.setFont(Res.mainFont);
            for (int i = textStart; i < textEnd; i++) {
                boolean forceNewLine = false;
                int j = 0;
                // Signs come as triples: character position, kind, argument. Kind 0 breaks the
                // line, 2 applies text style number arg, 3 returns to style 0, and kind 1 does
                // nothing here.
                for (int k = 0; k < signs.length / 3; k++) {
                    if (i != signs[j]) {
                        j += 3;
                        continue;
                    }
                    switch (signs[j + 1]) {
                        case 0:
                            forceNewLine = true;
                            break;
                        case 1:
                            break;
                        case 2:
                            short styleIdx = signs[j + 2];
                            g.setColor(colorFor(styleIdx));
                            g.setFont(fontFor(styleIdx));
                            break;
                        case 3:
                            g.setColor(colorFor(0));
                            g.setFont(fontFor(0));
                            break;
                        default:
                            System.out.println("matchDialogSign():no match the dialog text sign = "
                                    + signs[k + 1]);
                            break;
                    }
                    break;
                }
                char ch = line.charAt(i);
                // A line wraps when the next character would pass the right edge of the box, or
                // when a sign forces a break.
                if (forceNewLine || textX + g.getFont().charWidth(ch) > box[1] + box[3]) {
                    lineCount++;
                    textX = box[1] + 5;
                    textY += Res.fontHeight;
                    // After four lines, textEnd is moved to this character and the loop ends. The
                    // next page then starts here when key 8 is pressed.
                    if (lineCount >= 4) {
                        textEnd = i;
                        continue;
                    }
                }
                // savedColor keeps the style colour in effect before the outline is drawn.
                savedColor = g.getColor();
                // 黑色描边
                g.setColor(0);
                g.drawChar(ch, textX + 1, textY, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, textX - 1, textY, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, textX, textY + 1, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, textX, textY - 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(savedColor);
                g.drawChar(ch, textX, textY, Graphics.LEFT | Graphics.TOP);
                textX += g.getFont().charWidth(ch);
                if (i == line.length() - 1) {
                    textEnd = line.length();
                }
            }
            drawChoiceBox(g, boxRect2, 0xFFFFFF, 0);
        }
    }

    /**
     * Draws choiceRows options starting at choiceScroll, one font line apart. The highlighted
     * option gets an outline sized to its character count.
     */
    private static void drawChoiceBox(Graphics g, int[] box, int unused1, int unused2) {
        int textX = box[1] + 8;
        int textY = box[2] + 3;
        int textW = box[3];
        int lineH = Res.fontHeight;
        for (int i = choiceScroll; i < choiceRows + choiceScroll; i++) {
            if (choiceRow == i) {
                g.setColor(0x03ACFF);
                g.drawRect(textX - 1, textY + lineH * (i - choiceScroll), choices[i]
                        .length()
                        * Res.charWidth + 1, Res.fontHeight);
                Assets.drawTextBox(g, choices[i], textX, textY + lineH * (i - choiceScroll), textW,
                        Res.fontHeight, 0x00FFFF, 0);
            } else {
                Assets.drawTextBox(g, choices[i], textX, textY + lineH * (i - choiceScroll), textW,
                        Res.fontHeight, 0xFFFFFF, 0);
            }
        }
    }

    /**
     * Animates every active actor once. iterNext is read before each call, so an actor may unlink
     * itself.
     */
    public static void updateActors() {
        for (int i = headActor; i >= 0; i = iterNext) {
            iterNext = nextLink[i];
            actors[i].animate();
        }
    }

    /**
     * Per-frame logic for the dialog scene 15. The actors keep animating, and confirm moves to the
     * next text page or, on the last page, resumes script scene 16.
     */
    private static void updateDialog() {
        updateActors();
        switch (dialogMode) {
            case 2:
                if (Input.isPressed(16384)) {
                    idleTicks = 0;
                    break;
                }
                // 长时间无操作时自动翻页
                if (++idleTicks > 18) {
                    idleTicks = 0;
                    // After 18 idle frames, setting bit 0x4000 in Input.state makes the check
                    // below see a confirm press.
                    Input.state |= 0x4000;
                }
                break;
            default:
                break;
        }
        // waitCooldown blocks a second confirm for 10 frames, so one long press does not skip
        // pages.
        if (waitCooldown > 0) {
            waitCooldown--;
        }
        // Mode 3 advances one page every frame without input and hides the panel after the last
        // page.
        if (dialogMode == 3) {
            if (textEnd == dialogStr.length()) {
                Sound.hide(Sound.mainPanel);
                setScene(16);
            } else {
                textStart = textEnd;
                textEnd = dialogStr.length();
                dialogColor = savedColor;
            }
            Input.clear();
            return;
        }
        if (Input.isPressed(16384) && waitCooldown == 0) {
            waitCooldown = 10;
            if (textEnd == dialogStr.length()) {
                Sound.hide(Sound.mainPanel);
                setScene(16);
            } else {
                textStart = textEnd;
                textEnd = dialogStr.length();
                dialogColor = savedColor;
            }
            Input.clear();
        }
    }

    /**
     * Draws the dialog scene. The portrait is drawn before the text, and is flipped for the
     * right-hand style. A small next-page marker sits in the box's bottom-right corner.
     */
    private static void drawDialog(Graphics g) {
        drawWorldView(g);
        switch (dialogMode) {
            case 0:
                if (dialogStyle == 0) {
                    if (Sound.panelOpen) {
                        if (dialogAnim != null) {
                            drawAnimOnce(g, dialogAnim);
                        }
                        drawDialogText(g, 2, -1, boxRect, -1);
                    }
                    break;
                }
                if (Sound.panelOpen) {
                    if (dialogAnim != null) {
                        dialogAnim.setFlip(-1);
                        drawAnimOnce(g, dialogAnim);
                    }
                    drawDialogText(g, 2, -1, boxRect, -1);
                }
                break;
            case 1:
            case 2:
                if (Sound.panelOpen) {
                    drawDialogText(g, 2, -1, boxRect, -1);
                }
                break;
            default:
                break;
        }
        // The marker shows frame 0 for three frames and frame 1 for two, cycling every five
        // frames.
        if (dlgFrame < 3) {
            g.drawRegion(dialogNum, 0, 0, 15, 15, 0, boxRect[1]
                    + boxRect[3] - 5, boxRect[2] + boxRect[4] - 10,
                    Graphics.RIGHT | Graphics.BOTTOM);
        } else if (dlgFrame < 5) {
            g.drawRegion(dialogNum, 15, 0, 15, 15, 0, boxRect[1]
                    + boxRect[3] - 5, boxRect[2] + boxRect[4] - 10,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (++dlgFrame >= 5) {
            dlgFrame = 0;
        }
    }

    /**
     * Same paging as drawChoice but with two lines per box. Sign kind 1 also changes the speaking
     * actor's expression to arg - 1.
     */
    private static void drawDialogText(Graphics g, int unused1, int unused2, int[] box, int unused3) {
        int textX = box[1] + 4;
        int textY = box[2] + 4;
        int lineCount = 0;
        g.setColor(dialogColor);
        g.setFont(Res.mainFont);
        for (int i = textStart; i < textEnd; i++) {
            boolean forceNewLine = false;
            int j = 0;
            for (int k = 0; k < dialogSigns.length / 3; k++) {
                if (i != dialogSigns[j]) {
                    j += 3;
                    continue;
                }
                switch (dialogSigns[j + 1]) {
                    case 0:
                        forceNewLine = true;
                        break;
                    case 1:
                        if (dialogActor != null) {
                            dialogActor.setExpression(dialogSigns[j + 2] - 1);
                        }
                        break;
                    case 2:
                        short cIdx = dialogSigns[j + 2];
                        g.setColor(colorFor(cIdx));
                        g.setFont(fontFor(cIdx));
                        break;
                    case 3:
                        g.setColor(colorFor(0));
                        g.setFont(fontFor(0));
                        break;
                    default:
                        System.out
                                .println("matchDialogSign():no match the dialog text sign = "
                                        + dialogSigns[k + 1]);
                        break;
                }
                break;
            }
            char ch = dialogStr.charAt(i);
            if (forceNewLine || textX + g.getFont().charWidth(ch) > box[1] + box[3]) {
                lineCount++;
                textX = box[1] + 4;
                textY += Res.fontHeight;
                // After two lines the page ends here, and updateDialog starts the next page from
                // this character.
                if (lineCount >= 2) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            g.setColor(savedColor);
            g.drawChar(ch, textX, textY, Graphics.LEFT | Graphics.TOP);
            textX += g.getFont().charWidth(ch);
            if (i == dialogStr.length() - 1) {
                textEnd = dialogStr.length();
            }
        }
        savedColor = g.getColor();
    }

    /**
     * GameData.textStyles[idx][1] picks one of the three fonts, and unknown values fall back to
     * the main font.
     */
    private static Font fontFor(int idx) {
        short fontIdx = GameData.textStyles[idx][1];
        switch (fontIdx) {
            case 0:
                return Res.mainFont;
            case 1:
                return Res.altFont;
            case 2:
                return Res.extraFont;
            default:
                return Res.mainFont;
        }
    }

    /**
     * GameData.textStyles[idx][0] is a palette index, with 0 meaning white and anything else
     * looked up in Res.palette.
     */
    private static int colorFor(int idx) {
        short colorIdx = GameData.textStyles[idx][0];
        switch (colorIdx) {
            case 0:
                return 0xFFFFFF;
            default:
                return Res.palette[colorIdx];
        }
    }

    /**
     * Steps and draws the animation, then returns true once it reports done for 4. A null
     * animation returns false.
     */
    public static boolean drawAnimIfAny(Graphics g, Anim anim) {
        if (anim == null) {
            return false;
        }
        anim.advance();
        anim.draw(g, null);
        if (anim.isDone(4)) {
            return true;
        }
        return false;
    }

    /**
     * Points AnimBank at the world images before any drawing, even when no animation is given.
     */
    public static void drawAnimOnce(Graphics g, Anim anim) {
        AnimBank.layers = GameData.images;
        if (anim == null) {
            return;
        }
        anim.advance();
        anim.draw(g);
    }

    /**
     * Runs one frame. Exit and stop requests come first, then the pause screen, the bomb minigame,
     * the overlay actor, and finally the normal scene handling. Each handled scene returns early,
     * so only one of them runs.
     */
    protected final void paint(Graphics g) {
        if (exitRequested) {
            GameMIDlet.instance.destroyApp(true);
            return;
        }
        if (!running) {
            return;
        }
        // While paused only the pause image is drawn. Any key or a touch resumes, through
        // keyPressed.
        if (paused) {
            if (pauseImage == null) {
                pauseImage = Assets.loadImage("pause");
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(38, 35, 37);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(pauseImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("返回", 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // 拆弹小游戏
        if (battleMode) {
            GameState self = this;
            // The round-end branch runs only when the round is decided and back is pressed.
            // Otherwise confirm tries to lock a wheel, but only after the intro states.
            if (!battleFailed && !battleWon || !Input.isPressed(8192)) {
                if (Input.isPressed(20480) && battleActor.state > 1) {
                    for (int i = 0; i < slotCount; i++) {
                        // Wheels lock in order. The first unlocked wheel whose digit equals its
                        // target in slotHits locks, provided the wheel before it is locked, and
                        // the actor moves to state i + 3.
                        if (!slotDone[i] && slotHits[i] == slotValues[i]) {
                            if (i > 0 && slotDone[i - 1] || i == 0) {
                                slotDone[i] = true;
                                battleActor.setState(i + 3);
                            }
                            break;
                        }
                        // Pressing while the next wheel is wrong unlocks the previous wheel, and
                        // the actor goes back to state i + 1.
                        if (i > 0 && slotHits[i] != slotValues[i]
                                && !slotDone[i] && slotDone[i - 1]) {
                            slotDone[i - 1] = false;
                            battleActor.setState(i + 1);
                            break;
                        }
                    }
                }
            } else {
                // A win increments variable 13 and opens the chest for the hero's screen cell. A
                // loss starts the 50-frame banner. Either way the bomb actor is removed and the
                // round counters are cleared.
                battleFailed = false;
                setScene(4);
                hero.changeAction(0, -1, true);
                battleMode = false;
                if (battleWon) {
                    battleWon = false;
                    Flags.vars[13]++;
                    Chest.open((hero.posX >> 8) / 240, (hero.posY >> 8) / 320);
                } else {
                    bannerTimer = 50;
                }
                battleActor.setActive(false);
                battleActor = null;
                self.battleTimeImg = null;
                self.battleDigitsImg = null;
                self.battleUnusedB = null;
                comboTimer = 0;
                beatTick = 0;
                slotValues = null;
                bonusTriggered = false;
                tick = 0;
            }
            if (scene == 32) {
                Graphics g2 = g;
                clearScreen(g2, 0);
                g2.setColor(0x332F2F);
                g2.setClip(0, battleBarH, 320, 240 - 2 * battleBarH);
                g2.fillRect(0, battleBarH, 320, 240 - 2 * battleBarH);
                if (battleActor == null) {
                    // The bomb actor is created 48 px above the hero, since 12288 = 48 << 8, and
                    // is drawn at a fixed screen position.
                    battleActor = Actor.create(battleActorId, hero.posX, hero.posY - 12288, false);
                    battleActor.setState(0);
                }
                // State 0 plays once into state 1. When state 1 finishes, the wheels start turning
                // and state 1 replays.
                if (battleActor.state == 0 && battleActor.anim.isDone(4)) {
                    battleActor.setState(1);
                } else if (battleActor.state == 1 && battleActor.anim.isDone(4)) {
                    bonusTriggered = true;
                    battleActor.setState(1);
                }
                battleActor.anim.setPosition(148, 240 - 2 * battleBarH - 65);
                battleActor.anim.draw(g2);
                battleActor.update();
                if (self.battleTimeImg == null) {
                    self.battleTimeImg = Assets.loadImage("time"); self.battleDigitsImg = Assets.loadImage("bombnum");
                }
                if (battleActor.state > 1) {
                    g2.drawRegion(self.battleTimeImg, 0, 0, 7, 125, 0,
                            32, 60, Graphics.LEFT | Graphics.TOP);
                    // The time bar is 125 px tall and loses 125 / 40 px for every 20 frames. After
                    // 400 frames, 20 × 125 / 40 = 62 px are gone; from 800 frames on it stays empty.
                    int spent = Math.min(tick, 20 * slotPeriods[4]) / 20 * 125 / slotPeriods[4];
                    g2.drawRegion(self.battleTimeImg, 7, spent, 7, 125 - spent, 0, 39, 185,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    tick++;
                }
                if (bonusTriggered) {
                    for (int i = 0; i < comboTimer / 10; i++) {
                        g2.drawRegion(self.battleDigitsImg, slotHits[i] * 12, 0, 12, 20, 0, 67 + i * 26 + 40, 139, Graphics.LEFT | Graphics.TOP);
                    }
                    // comboTimer counts to 40 and then stays there. At 39 the actor enters state
                    // 2, which allows locking.
                    if (comboTimer++ >= 40) {
                        comboTimer = 40;
                    } else if (comboTimer == 39) {
                        battleActor.setState(2);
                    }
                    // Each unlocked wheel moves up one digit, wrapping 9 to 0, whenever beatTick
                    // is a multiple of its period. beatTick wraps from 201 back to 1.
                    for (int i = 0; i < slotCount; i++) {
                        if (beatTick % slotPeriods[i] == 0 && !slotDone[i]) {
                            slotValues[i]++;
                            if (slotValues[i] > 9) {
                                slotValues[i] = 0;
                            }
                        }
                        g2.drawRegion(self.battleDigitsImg, slotValues[i] * 12, 0, 12, 20, 0, 67 + i * 26 + 40, 62,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (++beatTick > 200) {
                        beatTick = 1;
                    }
                }
                g2.setColor(0);
                g2.fillRect(0, 0, 320, battleBarH);
                g2.fillRect(0, 240 - battleBarH, 320, battleBarH);
                // Once time runs out or the last wheel is locked, the black bars close 6 px a
                // frame. When they pass the middle (at shakeX 17), the result is fixed and shown.
                if (tick > 20 * slotPeriods[4] || slotDone[3]) {
                    shakeX++;
                    g2.fillRect(0, 0, 320, battleBarH + 6 * shakeX);
                    g2.fillRect(0, 240 - battleBarH - 6 * shakeX, 320, battleBarH + 6 * shakeX);
                    if (6 * shakeX > (240 - battleBarH) / 2) {
                        if (shakeX > 100) {
                            shakeX--;
                        }
                        if (slotDone[3]) {
                            Assets.drawText(g2, "炸弹拆除成功！", 160, 105, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, -1);
                            battleWon = true;
                        } else {
                            Assets.drawText(g2, "炸弹拆除失败！", 160, 105, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, -1);
                            battleFailed = true;
                        }
                        Assets.drawText(g2, "按返回进入游戏", 160, 135, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, -1);
                        Assets.drawText(g2, "返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM, 0xFFCF00, -1);
                    }
                }
            }
            return;
        }
        // The overlay actor is created once at the camera focus, 20 px up, and replays its state
        // whenever its animation ends.
        if (Flags.overlayRecord != -1 && Flags.overlayState != -1) {
            if (overlayActor == null) {
                overlayActor = Actor.create(Flags.overlayRecord, Config.focusX << 8,
                        Config.focusY - 20 << 8, false);
                overlayActor.setState(Flags.overlayState);
            }
            if (overlayActor.anim.isDone(4)) {
                overlayActor.setState(Flags.overlayState);
            }
            overlayActor.anim.draw(g);
            overlayActor.update();
        }
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // The slot values are refreshed once per frame before any scene reads them.
        Sound.slots = Sound.readSlots();
        g.setFont(Res.mainFont);
        switch (scene) {
            case 0:
                // Logos change at 20 and 40 frames. A missing logo adds 20 to tick on each frame
                // in its range, so the logo scene passes through that range quickly.
                tickLogo();
                if (scene == 0) {
                    Graphics g2 = g;
                    clearScreen(g, 0xFFFFFF);
                    if (tick >= 40 && logo3 != null) {
                        g2.drawImage(logo3, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (tick >= 20 && logo2 != null) {
                        g2.drawImage(logo2, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (tick >= 0 && logo1 != null) {
                        g2.drawImage(logo1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (logo1 == null && tick >= 0) {
                        tick += 20;
                    }
                    if (logo2 == null && tick >= 20) {
                        tick += 20;
                    }
                    if (logo3 == null && tick >= 40) {
                        tick += 20;
                    }
                }
                break;
            case 2:
                handleMenu();
                if (scene == 2) {
                    Graphics g2 = g;
                    clearScreen(g, 0);
                    if (anim != null) {
                        if (anim.action == 0 && anim.isDone(4)) {
                            anim.setAction(0);
                        }
                        anim.draw(g2);
                        anim.advance();
                    }
                    // The menu strip holds one 24-pixel row per menu item, and the cursor picks
                    // the row drawn at hintY.
                    g2.drawRegion(menuSprite, 0, menuCursor * 24, menuSprite.getWidth(),
                            24, 0, 160, hintY, Graphics.HCENTER | Graphics.VCENTER);
                    if (saveMessageShown) {
                        Assets.drawMessage(g2, noSaveText, null, null, 0x03ACFF, 0);
                    }
                    if (deleteConfirm) {
                        Assets.drawMessage(g2, deleteSaveText, Res.selectKeys[0], Res.selectKeys[1],
                                0xD0D59B, 0);
                    }
                }
                break;
            case 3:
                // Shows the percentage, the bar filled in proportion to loadPercent, and the
                // chosen two-line hint.
                updateLoading();
                if (scene == 3) {
                    Graphics g2 = g;
                    clearScreen(g, 0);
                    Assets.drawText(g, "载入中 " + loadPercent + "%", 160, 215,
                            Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF, 0x332F2F);
                    g.drawImage(loadingBar, (320 - loadingBar.getWidth()) / 2, 220,
                            Graphics.LEFT | Graphics.TOP);
                    g.drawRegion(loadingBar2, 0, 0, loadingBar2.getWidth() * loadPercent / 100,
                            loadingBar2.getHeight(), 0,
                            (320 - loadingBar2.getWidth()) / 2, 222, 0);
                    Assets.drawText(g2, "小提示：", 160, 125, Graphics.HCENTER | Graphics.TOP,
                            0xFFFFFF, 0x332F2F);
                    Assets.drawText(g2, tips[tipIndex << 1], 160, 128 + Res.fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x332F2F);
                    Assets.drawText(g2, tips[(tipIndex << 1) + 1], 160, 133 + 2 * Res.fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x332F2F);
                }
                break;
            case 4: {
                // Records whether a script was running before this frame's update, so the skip key
                // only acts on a script already in progress.
                int scripting = activeSlot >= 0 ? 1 : 0;
                updateTrack();
                // A dead hero unloads the world and goes to the death screen. The rest of this
                // frame still runs in the old scene branch.
                if (Hero.dead) {
                    unload(true);
                    setScene(23);
                    Input.clear();
                }
                // 按键跳过剧情
                if (trackActor != null && trackActor.readParam(16399) == 0 && scripting != 0 && Input.isPressed(4096)) {
                    // Runs the script to its end within one frame. The same key press then also
                    // reaches the HUD toggle below.
                    while (activeSlot >= 0 && activeStep >= 0) {
                        updateTrack();
                    }
                }
                // 4096 toggles the task strip and 8192 opens the menu screen at page 1. Both work
                // only while the hero has HP left.
                if (Input.isPressed(4096) && hero.stats[0] > 0) {
                    taskStripOpen = !taskStripOpen;
                    int[] taskIds = Flags.activeTasks();
                    MenuScreen.taskLines = new String[taskIds.length][2];
                    for (int i = 0; i < taskIds.length; i++) {
                        MenuScreen.taskLines[i][0] = Item.all[taskIds[i]].title;
                        if (Item.all[taskIds[i]].status == 99) {
                            MenuScreen.taskLines[i][0] = MenuScreen.taskLines[i][0] + "(未提交)";
                        } else {
                            MenuScreen.taskLines[i][0] = MenuScreen.taskLines[i][0] + "(未完成)";
                        }
                        MenuScreen.taskLines[i][1] = Item.all[taskIds[i]].description;
                    }
                } else if (Input.isPressed(8192) && hero.stats[0] > 0) {
                    setScene(20);
                    MenuScreen.open(1);
                    for (int i = 0; i < MenuScreen.cursorFrames.length; i++) {
                        MenuScreen.cursorX[i] = 0;
                        MenuScreen.cursorY[i] = 0;
                    }
                    MenuScreen.page = 0;
                    Input.clear();
                }
                if (Enemy.travelRequested) {
                    Config.locked = false;
                    int targetMap;
                    // Gates 0–3 lead to maps 4, 7, 10 and 13, and later gates to (gate + 3) × 2,
                    // so gate 4 leads to map 14. Gate tiles are 16 px, and the hero lands at the
                    // tile centre: tile (5, 3) gives (88, 56).
                    if (Enemy.gateIndex <= 3) {
                        targetMap = (Enemy.gateIndex + 1) * 3 + 1;
                    } else {
                        targetMap = Enemy.gateIndex + 3 << 1;
                    }
                    int tileX = Enemy.gateTiles[Enemy.gateIndex << 1];
                    int tileY = Enemy.gateTiles[(Enemy.gateIndex << 1) + 1];
                    short gateX = (short) ((tileX << 4) + 8);
                    short gateY = (short) ((tileY << 4) + 8);
                    Input.clear();
                    // A gate that leads to the current map only clears the request.
                    if (targetMap != mapId) {
                        changeMap(targetMap, gateX, gateY, 1, false);
                    } else {
                        Enemy.travelRequested = false;
                    }
                }
                if (scene == 4) {
                    drawStatus(g);
                }
                break;
            }
            case 7:
                handlePauseMenu();
                if (scene == 7) {
                    drawPauseMenu(g);
                }
                break;
            case 8:
                handleExit();
                if (scene == 8) {
                    Graphics g2 = g;
                    clearScreen(g, 0);
                    Assets.drawText(g2, "是否退出游戏?", 160, 120, Graphics.HCENTER | Graphics.BOTTOM, 0x03ACFF, -1);
                    // Draws the framing bands, then the confirm labels over the bottom band.
                    drawBands(g2, 20);
                    drawSoftKeys(g2, Res.confirmKeys[0], Res.confirmKeys[1], 0x03ACFF, 0);
                }
                break;
            case 9:
                handleHelp();
                if (scene == 9) {
                    drawHelpPages(g);
                }
                break;
            case 10:
                tickScroll();
                if (scene == 10) {
                    Graphics g2 = g;
                    clearScreen(g, 0);
                    if (pageText != null) {
                        Assets.drawLines(pageText, 160, 240 - (tick << 1), 0xFFCF00, -1, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // The credits restart once they have scrolled past their own height, at 20 px
                    // a line. 10 lines restart at tick 220.
                    if ((tick << 1) - 240 >= pageText.length * 20) {
                        tick = 0;
                    }
                    drawSoftKeys(g2, "", Res.confirmKeys[1], 0xFFCF00, 0);
                }
                break;
            case 11:
                Dialog.update();
                if (scene == 11) {
                    Dialog.draw(g);
                }
                break;
            case 14:
                // The task board handles one state at a time, in this priority: accepted popup,
                // finish text, reward popup, two notices, the accept question, and finally the
                // list.
                if (taskAccepted) {
                    if (Input.isPressed(16384)) {
                        taskAccepted = false;
                        Sound.close(Sound.popupPanel);
                        Sound.mainPanel = Sound.open(taskRect[1], taskRect[2], taskRect[3], taskRect[4], 6, Sound.style, 3);
                        Sound.choicePanel = Sound.open(taskRect2[1], taskRect2[2], taskRect2[3], taskRect2[4], 6, Sound.style, 3);
                    }
                } else if (finishShown) {
                    if (Input.isPressed(16384)) {
                        finishShown = false;
                        rewardShown = true;
                    }
                } else if (rewardShown) {
                    if (Input.isPressed(16384)) {
                        rewardShown = false;
                        Sound.close(Sound.popupPanel);
                        Sound.mainPanel = Sound.open(taskRect[1], taskRect[2], taskRect[3], taskRect[4], 6, Sound.style, 3);
                        Sound.choicePanel = Sound.open(taskRect2[1], taskRect2[2], taskRect2[3], taskRect2[4], 6, Sound.style, 3);
                        Flags.giveReward(dialogTask.taskIds[taskPage + taskRow]);
                    }
                } else if (taskAlreadyTaken) {
                    if (Input.isPressed(16384)) {
                        taskAlreadyTaken = false;
                    }
                } else if (taskDone) {
                    if (Input.isPressed(16384)) {
                        taskDone = false;
                    }
                } else if (acceptPrompt) {
                    if (Input.isPressed(1)) {
                        choiceCursor = 0;
                    }
                    if (Input.isPressed(2)) {
                        choiceCursor = 1;
                    }
                    if (Input.isPressed(16384)) {
                        switch (choiceCursor) {
                            case 0:
                                Item.all[dialogTask.taskIds[taskPage + taskRow]].status = 1;
                                acceptPrompt = false;
                                choiceCursor = 0;
                                taskAccepted = true;
                                Sound.close(Sound.mainPanel);
                                Sound.close(Sound.choicePanel);
                                Sound.popupPanel = Sound.open(popupRect[1], popupRect[2], popupRect[3], popupRect[4], 6, Sound.style, 3);
                                break;
                            case 1:
                                acceptPrompt = false;
                                choiceCursor = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Up and down move the highlight within three rows and scroll the list by one
                    // past either edge, stopping at the last task.
                    if (Input.isPressed(1)) {
                        taskDone = false;
                        taskAlreadyTaken = false;
                        if (taskRow == 0) {
                            if (taskPage != 0) {
                                taskPage--;
                            }
                        } else {
                            taskRow--;
                        }
                    } else if (Input.isPressed(2)) {
                        taskDone = false;
                        taskAlreadyTaken = false;
                        if (taskPage + taskRow + 1 < dialogTask.taskCount) {
                            if (taskRow < 2) {
                                taskRow++;
                            } else {
                                taskPage++;
                            }
                        }
                    }
                    // Status 0 asks to accept. Status 99 turns into 100 and shows the finish text
                    // and then the reward. Status 100 reports that the task is done, and any other
                    // status reports that it is already taken.
                    if (Input.isPressed(16384)) {
                        Item selected = Item.all[dialogTask.taskIds[taskPage + taskRow]];
                        if (selected.status == 0) {
                            acceptPrompt = true;
                        } else if (selected.status == 99) {
                            selected.status = 100;
                            finishShown = true;
                            Sound.close(Sound.mainPanel);
                            Sound.close(Sound.choicePanel);
                            Sound.popupPanel = Sound.open(popupRect[1], popupRect[2], popupRect[3], popupRect[4], 6, Sound.style, 3);
                        } else if (selected.status == 100) {
                            taskDone = true;
                        } else {
                            taskAlreadyTaken = true;
                        }
                    }
                    if (Input.isPressed(8192)) {
                        setScene(16);
                    }
                }
                // Drawn on top of the world. Each popup state draws only its popup, and otherwise
                // the list and the detail or prompt text are drawn.
                if (14 == scene) {
                    drawWorldView(g);
                    if (Sound.panelOpen) {
                        if (taskAccepted) {
                            g.setColor(0xFF0000);
                            Assets.drawPopup(g, Item.all[dialogTask.taskIds[taskPage + taskRow]].acceptText, popupRect, 0xFFFF00, 0xFFFF00, false);
                            break;
                        }
                        if (finishShown) {
                            g.setColor(0xFF0000);
                            Assets.drawPopup(g, Item.all[dialogTask.taskIds[taskPage + taskRow]].finishText, popupRect, 0xFFFF00, 0xFFFF00, false);
                            break;
                        }
                        if (rewardShown) {
                            g.setColor(0xFF0000);
                            Assets.drawPopup(g, "获得奖励：" + describeReward(dialogTask.taskIds[taskPage + taskRow]),
                                    popupRect, 0xFFFF00, 0xFFFF00, false);
                            break;
                        }
                        drawTaskList(g, taskRect2, 0xFFFFFF, 0x00FFFF);
                        int[] box = taskRect;
                        if (taskAlreadyTaken) {
                            g.setColor(0x00FFFF);
                            g.drawString("你已经接受了这个任务！", box[1], box[2], 0);
                            break;
                        }
                        if (taskDone) {
                            g.setColor(0x00FFFF);
                            g.drawString("你已经完成了这个任务！", box[1], box[2], 0);
                            break;
                        }
                        if (acceptPrompt) {
                            g.setColor(0x00FFFF);
                            g.drawString(acceptText, box[1], box[2], 0);
                            switch (choiceCursor) {
                                case 0:
                                    g.setColor(0xFFFFFF);
                                    g.drawString("是", box[1], box[2] + 20, 0);
                                    g.setColor(0x00FFFF);
                                    g.drawString("否", box[1], box[2] + 40, 0);
                                    break;
                                case 1:
                                    g.setColor(0x00FFFF);
                                    g.drawString("是", box[1], box[2] + 20, 0);
                                    g.setColor(0xFFFFFF);
                                    g.drawString("否", box[1], box[2] + 40, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        Item task = Item.all[dialogTask.taskIds[taskPage + taskRow]];
                        String status = "";
                        // Status 0 is not accepted, 1 is in progress, 99 is finished but not
                        // handed in, and 100 is complete.
                        switch (task.status) {
                            case 0:
                                status = "未接受";
                                break;
                            case 1:
                                status = "未完成";
                                break;
                            case 99:
                                status = "已完成,未提交";
                                break;
                            case 100:
                                status = "已完成";
                                break;
                            default:
                                break;
                        }
                        String info = task.description + "|" + "任务状态：" + status;
                        String fullText = info + "|任务奖励：|" + describeReward(dialogTask.taskIds[taskPage + taskRow]);
                        g.setColor(0x00FFFF);
                        // The detail text scrolls up 2 px a frame and starts again from the box
                        // height once it has scrolled out of view.
                        int textHeight = Assets.drawScrollText(g, fullText, scrollY -= 2, box, Graphics.LEFT | Graphics.TOP);
                        if (-scrollY > textHeight - box[2]) {
                            scrollY = box[4];
                        }
                    }
                }
                break;
            case 15:
                updateDialog();
                if (scene == 15) {
                    drawDialog(g);
                }
                break;
            case 16:
                // Scene 16 hands control to the script runner each frame, and the runner may
                // switch scenes.
                Flags.runScript();
                if (scene == 16) {
                    drawWorldView(g);
                }
                break;
            case 17:
                stepMove();
                if (scene == 17) {
                    drawWorldView(g);
                }
                break;
            case 18:
                updateChoice();
                if (scene == 18) {
                    drawChoice(g);
                }
                break;
            case 19:
                refreshWorld();
                if (scene == 19) {
                    drawWorldView(g);
                }
                break;
            case 20:
                MenuScreen.update();
                if (scene == 20) {
                    MenuScreen.draw(g);
                }
                break;
            case 21:
                handleSound();
                if (scene == 21) {
                    drawSoundSettings(g);
                }
                break;
            case 22:
                handleSoundPrompt();
                if (scene == 22) {
                    Graphics g2 = g;
                    clearScreen(g2, 0);
                    g2.setColor(0x03ACFF);
                    g2.drawString("是否开启声音？", 160, 120, Graphics.HCENTER | Graphics.BASELINE);
                    drawSoftKeys(g2, Res.yesNoKeys[0], Res.yesNoKeys[1], 0x03ACFF, -1);
                }
                break;
            case 23:
                handleDeathScreen();
                if (scene == 23) {
                    Graphics g2 = g;
                    clearScreen(g2, 0);
                    Assets.drawText(g2, "你已经死亡。", 160, 120, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, 0x8D560F);
                    Assets.drawText(g2, "按任意键继续", 160, 210, Graphics.HCENTER | Graphics.BOTTOM, 0xFFCF00, 0x8D560F);
                }
                break;
            case 25:
                Dialog.update(true);
                if (scene == 25) {
                    Dialog.draw(g, true);
                }
                break;
            case 26:
                Chest.update();
                if (scene == 26) {
                    Chest.draw(g);
                }
                break;
            case 27:
                handlePageTurn();
                if (scene == 27) {
                    drawPageTurn(g);
                }
                break;
            case 28:
                handleYesNoPrompt();
                if (scene == 28) {
                    drawYesNoPrompt(g);
                }
                break;
            case 29:
                if (scene == 29) {
                }
                break;
            case 30:
                if (scene == 30) {
                }
                break;
            case 31:
                handleBack();
                if (scene == 31) {
                    Graphics g2 = g;
                    drawWorld(g);
                    g2.setClip(0, 0, 320, 240);
                    Assets.fillAlpha(g2, 0, 0, 320, 240, 0x60404040);
                    Sound.drawPanel(g2, 80, 80, 160, 120, 0);
                    Assets.drawText(g2, "已购买本关地图！", 160, 120, Graphics.HCENTER | Graphics.TOP,
                            0xFFFFFF, 0x9F5400);
                    g2.drawString("返回", 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            default:
                break;
        }
        // fadeOut counts down frames that are painted fully black over the finished scene.
        if (fadeOut > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            fadeOut--;
        }
    }

    public final void keyPressed(int keyCode) {
        // While paused, any key only resumes play and music, and the key itself is not recorded.
        if (paused) {
            paused = false;
            pauseImage = null;
            if (Music.enabled) {
                Music.play();
            }
            return;
        }
        // Key codes are turned into bits, held in Input.state until release.
        int keyBit = Input.toBits(keyCode);
        Input.setState(Input.state |= keyBit);
    }

    public final void keyReleased(int keyCode) {
        int keyBit = Input.toBits(keyCode);
        Input.setState(Input.state &= ~keyBit);
    }

    // 主循环：每帧约50毫秒
    public final void run() {
        // Each frame records its deadline, runs input and a synchronous repaint, then yields until
        // the deadline. A slow frame simply runs late, and no frames are skipped.
        long timeA = 0L;
        while (running) {
            long nextFrameTime = System.currentTimeMillis() + 50L;
            timeA = System.currentTimeMillis();
            Input.update();
            repaint();
            serviceRepaints();
            while (nextFrameTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Setting running to false ends the loop and closes the app.
        if (!running) {
            GameMIDlet.instance.destroyApp(true);
        }
    }

    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Tests one bit set of GameData.features.
     */
    public static boolean hasFlag(byte flag) {
        if ((GameData.features & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the current map's actor tables, scripts and dialog texts. With urgent set, it also
     * releases every animation and image and the tile cache, and the next load has to rebind them.
     */
    public static void unload(boolean urgent) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlot = null;
        actorMask = null;
        if (mapRenderer != null) {
            MapRenderer.tileMap.release(urgent);
        }
        if (urgent) {
            for (int i = 0; i < GameData.animCount; i++) {
                if (GameData.anims[i] != null) {
                    GameData.anims[i].release();
                    GameData.anims[i] = null;
                }
            }
            for (int i = 0; i < GameData.images.length; i++) {
                if (GameData.images[i] != null) {
                    GameData.images[i].release();
                    GameData.images[i] = null;
                }
            }
            TileMap.cache = null;
        }
        GameData.scriptLengths = null;
        GameData.scriptActorCounts = null;
        GameData.scriptActors = null;
        GameData.scriptData = null;
        activeSlot = -1;
        activeStep = -1;
        trackedActor = -1;
        Flags.scripts = null;
        Flags.events = null;
        Flags.dialogTexts = null;
        if (MenuScreen.iconSprite != null) {
            MenuScreen.iconSprite.release();
            MenuScreen.iconSprite = null;
        }
        System.gc();
    }

    /**
     * Picks the actor type of a map actor for the next forced spawn that has no map slot. A
     * negative id picks no type (-1).
     */
    public static void selectTrack(int targetId) {
        pendingKind = targetId < 0 ? -1 : GameData.actorTypes[GameData.actorData[0 + GameData.actorOffsets[targetId]]];
    }

    // 从空闲池取出一个槽位并按类型创建对象
    public static Actor spawnActor(int slot, boolean forceReuse) {
        short actorId = (short) freeHead;
        boolean force = forceReuse;
        // The labelled block holds the type choice. Breaking out skips the construction but still
        // runs init on the object already in the slot.
        create: {
            if (actorId >= 0 && (slot >= 0 || force)) {
                int kind;
                if (slot >= 0) {
                    // A record with bit 2 set in its flag word is built only when the spawn is
                    // forced.
                    if ((GameData.actorData[2 + GameData.actorOffsets[slot]] & 2) != 0 && !force) {
                        break create;
                    }
                    kind = GameData.actorTypes[GameData.actorData[0 + GameData.actorOffsets[slot]]];
                } else {
                    kind = pendingKind;
                }
                if (kind >= 0) {
                    // The first group of kinds builds an Enemy and the second a Pet. Any other
                    // kind builds a plain Actor, except that the hero object in slot 0 is kept.
                    switch (kind) {
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 107:
                        case 108:
                        case 109:
                        case 121:
                        case 126:
                        case 204:
                        case 211:
                        case 213:
                        case 214:
                        case 300:
                        case 501:
                        case 502:
                        case 503:
                        case 1000:
                            actors[actorId] = new Enemy();
                            break;
                        case 100:
                        case 101:
                        case 102:
                        case 105:
                        case 301:
                        case 504:
                        case 505:
                        case 506:
                        case 507:
                        case 600:
                        case 601:
                        case 602:
                        case 603:
                        case 604:
                        case 606:
                        case 999:
                            actors[actorId] = new Pet();
                            break;
                        default:
                            if (actors[actorId] != hero) {
                                actors[actorId] = new Actor();
                            }
                            break;
                    }
                    actors[actorId].ownerId = -1;
                    if (pendingKind >= 0) {
                        pendingKind = -1;
                    }
                }
            }
        }
        // A negative index from an empty free list builds nothing above and returns null here.
        if (actorId < 0) {
            return null;
        }
        // Only a successful init pops the slot from the free list and pushes it onto the head of
        // the active list, so newer actors are updated first. A failed init leaves both lists
        // unchanged.
        if (actors[actorId].init(actorId, slot, force)) {
            if (slot >= 0) {
                actorSlot[slot] = actorId;
            }
            if ((freeHead = nextLink[actorId]) >= 0) {
                prevLink[freeHead] = -1;
            }
            nextLink[actorId] = headActor;
            if (headActor >= 0) {
                prevLink[headActor] = actorId;
            }
            headActor = actorId;
            ActorCounter.added();
            return actors[actorId];
        }
        return null;
    }

    /**
     * Unlinks a pool slot from the active list and pushes it onto the free list. This happens only
     * when the actor agrees to deactivate, and in that case its map slot is also cleared.
     */
    public static Actor releaseActor(int actorIdx) {
        int lastSpriteId = actors[actorIdx].globalId;
        if (actors[actorIdx].deactivate()) {
            if (lastSpriteId >= 0) {
                actorSlot[lastSpriteId] = -1;
            }
            // A slot with no predecessor is the list head, so headActor moves to its successor.
            if (prevLink[actorIdx] >= 0) {
                nextLink[prevLink[actorIdx]] = nextLink[actorIdx];
            } else {
                headActor = nextLink[actorIdx];
            }
            if (nextLink[actorIdx] >= 0) {
                prevLink[nextLink[actorIdx]] = prevLink[actorIdx];
            }
            prevLink[actorIdx] = -1;
            nextLink[actorIdx] = freeHead;
            if (freeHead >= 0) {
                prevLink[freeHead] = (short) actorIdx;
            }
            freeHead = (short) actorIdx;
            ActorCounter.count--;
            return actors[actorIdx];
        }
        return null;
    }

    /**
     * Spawns and activates a map actor that is missing, then returns the pool object that
     * actorSlot now points at.
     */
    public static Actor getActor(int actorId) {
        if (actorSlot[actorId] < 0) {
            Actor h = spawnActor(actorId, true);
            h.activate();
        }
        return actors[actorSlot[actorId]];
    }

    // 绘制地图与按深度排序后的对象
    public static void drawWorld(Graphics g) {
        // The two special maps draw a plain background instead of the tile map.
        if (mapId != Hero.specialMapA && mapId != Hero.specialMapB) {
            mapRenderer.paint(g, Config.viewX, Config.viewY);
        } else {
            MapRenderer.drawBackground(g);
        }
        if (Hero.darkened) {
            Assets.fillAlpha(g, 0, 0, 320, 240, 0x80000000);
        }
        Sound.drawBack(g);
        // Insertion sort into sortedNext by depth. Equal depths go in front of earlier ones.
        // Active-list depths A 50, B 30, C 50 give the draw order B, C, A, and only actors with
        // depth ≥ 0 that pass the flag mask are drawn.
        int head = -1;
        for (int i = headActor; i >= 0; i = nextLink[i]) {
            int depth;
            if ((depth = actors[i].depth) >= 0 && actors[i].hasFlag(-2147483640)) {
                int cur = head;
                int prev = -1;
                for (; cur >= 0 && actors[cur].depth < depth; cur = sortedNext[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    sortedNext[prev] = i;
                }
                sortedNext[i] = cur;
            }
        }
        iterNext = head;
        while (iterNext >= 0) {
            actors[iterNext].render(g);
            iterNext = sortedNext[iterNext];
        }
    }

    /**
     * Per-frame world update for scene 4 and the pan. A running script drives the camera;
     * otherwise the camera follows, except during the pan or while script moves are pending.
     */
    private static void updateTrack() {
        processActors();
        if (activeSlot >= 0) {
            updateCursorTrack();
        } else {
            Config.update(scene != 17 && Flags.moveCount <= 0);
        }
        mapRenderer.updateView(Config.viewX, Config.viewY, forceRedraw);
        forceRedraw = false;
    }

    // 按视野激活/回收对象，然后更新所有活动对象
    private static void processActors() {
        // Walks the map actors from the last to the first. An actor is wanted when flag bit 4 is
        // set or its bounds meet the view rectangle, and it is spawned or released to match.
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inView = Assets.intersects(Config.origin, readBounds(i, Actor.tmpRect));
            boolean active = alwaysActive || inView;
            short slot = actorSlot[i];
            if (active) {
                Actor actor;
                if (slot < 0 && (actor = spawnActor(i, false)) != null) {
                    // On the special maps each new Pet joins the group held in its variable 16399
                    // (kind 601) or 16409, in the first free member slot. It is kept only if it
                    // passes the flag mask.
                    if ((mapId == Hero.specialMapA || mapId == Hero.specialMapB) && actor instanceof Pet) {
                        short group;
                        if (GameData.actorTypes[actor.typeId] == 601) {
                            group = actor.readParam(16399);
                        } else {
                            group = actor.readParam(16409);
                        }
                        Pet.groupCounts[group][0]++;
                        int length = Pet.groupMembers[group].length;
                        for (int j = 0; j < length; j++) {
                            if (Pet.groupMembers[group][j] == 0) {
                                Pet.groupMembers[group][j] = i;
                                break;
                            }
                        }
                        if (actor.hasFlag(-2147483640)) {
                            actor.activate();
                            continue;
                        }
                        actor.setActive(false);
                        continue;
                    }
                    actor.activate();
                }
            } else {
                Actor actor;
                if (slot >= 0 && (actor = releaseActor(slot)) != null) {
                    actor.onDeactivate();
                }
                // When flag bits 0x40 and 2 are both set, an actor leaving view records its flags
                // with bit 2 cleared as saved var 2.
                if ((flags & 0x42) == 66) {
                    Actor.setSavedVar(i, (short) 2, flags & ~2);
                }
            }
        }
        // The second pass updates the active actors. Script actors run their step, actors in
        // pending script moves or acts run those, and the rest think and move normally.
        boolean scripting = activeStep >= 0 && activeSlot >= 0;
        for (int i = headActor; i >= 0; i = iterNext) {
            iterNext = nextLink[i];
            Actor actor = actors[i];
            if (scripting && actor.scriptSlot >= 0) {
                actor.update();
                actor.runScript();
            } else if (Flags.moveCount > 0 && actor.scriptMoving && scene != 19) {
                actor.update();
                actor.scriptMove();
                // When a script move or act finishes for the actor the script waits on, the script
                // scene resumes and this frame's updates stop.
                if (!Flags.movesDone() && Flags.waitActor != null && Flags.waitActor.done) {
                    setScene(16);
                    return;
                }
            } else if (Flags.actCount > 0 && actor.scriptActing && scene != 19) {
                actor.scriptAct();
                if (!Flags.actsDone() && Flags.waitActor != null && Flags.waitActor.done) {
                    setScene(16);
                    return;
                }
            } else {
                if (!Pet.frozen || !(actor instanceof Pet)) {
                    // extraUpdates gives the hero additional update calls, one per frame, until
                    // the count runs out.
                    if (actor == hero && hero.extraUpdates-- > 0) {
                        hero.extraUpdate();
                    }
                    actor.update();
                }
                // During the pan only non-hero actors think and move, and the camera is left to
                // stepMove.
                if (scene == 17) {
                    if (actor != hero) {
                        actor.think();
                        actor.applyMovement();
                    }
                } else {
                    // While script moves or acts are pending, the pass stops at the hero, so
                    // actors after it in the list are not updated this frame.
                    if ((Flags.actCount > 0 || Flags.moveCount > 0) && actor == hero) {
                        return;
                    }
                    actor.think();
                    actor.applyMovement();
                    if (scene == 16) {
                        return;
                    }
                    if (Config.target != null) {
                        Config.target.followCamera();
                    } else if (hero == actor) {
                        hero.followCamera();
                    }
                }
            }
        }
    }

    /**
     * Copies the four bound shorts stored at offset 10 of the actor's record into the caller's
     * array. enterWorld reads them as x1, y1, x2, y2.
     */
    private static short[] readBounds(int actorIdx, short[] bounds) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorIdx] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Returns the first script whose actor list contains actorId, or -1 if no script does.
     */
    public static int findScript(int actorId) {
        for (int i = 0; i < GameData.scriptCount; i++) {
            for (int j = 0; j < GameData.scriptActorCounts[i]; j++) {
                if (GameData.scriptActors[i][j] == actorId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Ends the running script, removes its tracked actor and leaves cinema mode. A hero still
     * under script control is stopped and returned to the idle action.
     */
    public static void endScript() {
        activeSlot = -1;
        activeStep = -1;
        stepCounter = -1;
        short slot;
        if ((slot = actorSlot[trackedActor]) >= 0) {
            actors[slot].setActive(false);
        }
        trackedActor = -1;
        trackActor = null;
        Sound.setCinema(3);
        if (hero.scriptSlot >= 0) {
            hero.stopScript();
            hero.changeAction(0, -1, true);
            // Keeps only the low byte and bits 28–29 of the hero's flags before adding a fixed set
            // of flags.
            hero.flags &= 0x300000ff;
            hero.setFlag(1077936128);
        }
    }

    // 推进当前剧情脚本
    private static void updateCursorTrack() {
        // The first call gives each script actor its slot and runs its step 0. Cinema mode starts
        // when the tracked actor's variable 16399 is 0 or 1.
        if (activeStep < 0) {
            for (int i = headActor; i >= 0; i = nextLink[i]) {
                actors[i].scriptSlot = -1;
            }
            activeStep = 0;
            stepCounter = 0;
            for (int i = 0; i < GameData.scriptActorCounts[activeSlot]; i++) {
                Actor actor = getActor(GameData.scriptActors[activeSlot][i]);
                actor.scriptSlot = i;
                actor.scriptStep = 0;
                actor.runScript();
            }
            if (trackActor.readParam(16399) == 0 || trackActor.readParam(16399) == 1) {
                Sound.setCinema(0);
            }
            return;
        }
        // In slow mode the step advances every third frame; otherwise it advances every frame and
        // stepCounter grows by 3.
        if (Sound.slowMode) {
            if (++stepCounter % 3 == 0) {
                activeStep++;
            }
        } else {
            stepCounter += 3;
            activeStep++;
        }
        // Passing the script length ends it, and scene 19 returns to the scene it came from.
        if (activeStep >= GameData.scriptLengths[activeSlot]) {
            endScript();
            if (scene == 19) {
                setScene(prevScene);
                return;
            }
        } else if (trackActor.readParam(16399) != 2 && trackActor.readParam(16399) != 1) {
            Config.focusX = trackActor.posX >> 8;
            Config.focusY = trackActor.posY >> 8;
            if (trackActor.scriptStep == 0) {
                Config.update(true);
                return;
            }
            Config.update(false);
        } else {
            Config.update(true);
            if (trackActor.readParam(16399) == 1) {
                hero.followCamera();
                return;
            }
        }
    }

    // 保存当前地图对象状态后切换到目标地图
    public static void changeMap(int targetMap, int x, int y, int facing, boolean runScript) {
        // Records where and how the hero appears on the target map. updateLoading case 2 reads
        // these values: arriveFacing picks the facing, and arriveScript selects scene 16, not 4.
        arriveX = x;
        arriveY = y;
        arriveFacing = facing;
        arriveScript = runScript;
        // Live actors that pass the flag mask save their flags, pixel position, state and
        // direction as saved vars 2, 8, 9, 7 and 3.
        for (int idx = headActor; idx >= 0; idx = nextLink[idx]) {
            Actor actor;
            if ((actor = actors[idx]) != null && actor.hasFlag(-2147483628)) {
                Actor.setSavedVar(actor.globalId, (short) 2, actor.flags);
                Actor.setSavedVar(actor.globalId, (short) 8, actor.posX >> 8);
                Actor.setSavedVar(actor.globalId, (short) 9, actor.posY >> 8);
                Actor.setSavedVar(actor.globalId, (short) 7, actor.state);
                Actor.setSavedVar(actor.globalId, (short) 3, actor.direction);
            }
        }
        // Saves the record data of this map's persistent actors before the map id changes.
        applyMapActors(mapId);
        sceneSub = 2;
        enterMap(targetMap);
    }

    /**
     * Keeps the old map id, which the first load step uses, and starts loading through scene 3.
     */
    private static void enterMap(int targetMap) {
        prevMap = mapId;
        mapId = targetMap;
        setScene(3);
    }

    /**
     * Stores state for every map actor that has flag bits 4 and 0x10 and a saved-var layout. The
     * values listed in layout part 0 are read from the actor's record, and entries for part 1 stay
     * zero.
     */
    public static final void applyMapActors(int mapId) {
        for (int actorIdx = GameData.actorCount - 1; actorIdx >= 0; actorIdx--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[actorIdx]];
            byte[][] serverVars;
            if ((flags & 4) == 4 && (flags & 0x10) == 16 && (serverVars = Actor.savedVarLayout()) != null) {
                int count = serverVars[0] == null ? 0 : serverVars[0].length;
                short[] data = new short[count + (serverVars[1] == null ? 0 : serverVars[1].length)];
                int k = 0;
                if (serverVars[0] != null) {
                    for (int j = 0; j < count; j++) {
                        data[k++] = GameData.actorData[(serverVars[0][j] & 0xFF) + GameData.actorOffsets[actorIdx]];
                    }
                }
                storeActorState(0, mapId, actorIdx, data);
            }
        }
    }

    // 键值格式：类型(2位) | 地图(6位) | 对象索引(24位)
    public static final void storeActorState(int stateType, int mapId, int actorIndex, short[] data) {
        // Map 5, index 12 and type 0 give (5 << 24) + 12 = 83886092, stored under the key
        // "83886092".
        int key = (stateType & 3) << 30 | (mapId & 0x3F) << 24 | actorIndex & 0xFFFFFF;
        actorStates.put(String.valueOf(key), data);
    }

    /**
     * Reapplies this map's saved type-0 states to the spawned actors. An entry whose actor is not
     * spawned stops the whole pass, so later entries are not applied.
     */
    private static final void restoreActorState(int mapId) {
        Enumeration keys = actorStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int objKey = Integer.parseInt(key);
            // >> 24 & 0x3F recovers the map id, and >> 30 & 3 the type, even when the type sets
            // the sign bit.
            if (mapId == (objKey >> 24 & 0x3F)) {
                int keyStateType = objKey >> 30 & 3;
                int keyActorIndex = objKey & 0xFFFFFF;
                short[] data = (short[]) actorStates.get(key);
                switch (keyStateType) {
                    case 0: {
                        if (actorSlot[keyActorIndex] < 0) {
                            System.out.println("永久性对象没有全局激活，actorId = " + keyActorIndex);
                            return;
                        }
                        Actor actor;
                        byte[][] vars;
                        // Saved vars are applied in layout order, with codes 2, 8, 9, 7 and 3 also
                        // written straight into the flags, position, state and direction fields.
                        if ((actor = actors[actorSlot[keyActorIndex]]) != null && actor.hasFlag(-2147483628)
                                && (vars = Actor.savedVarLayout()) != null) {
                            int dataIdx = 0;
                            if (vars[0] != null) {
                                int length = vars[0].length;
                                for (int i = 0; i < length; i++) {
                                    short val = data[dataIdx++];
                                    Actor.setSavedVar(actor.globalId, (short) vars[0][i], val);
                                    if (vars[0][i] == 2) {
                                        actor.flags = val;
                                    } else if (vars[0][i] == 8) {
                                        actor.posX = val << 8;
                                    } else if (vars[0][i] == 9) {
                                        actor.posY = val << 8;
                                    } else if (vars[0][i] == 7) {
                                        actor.state = val;
                                        actor.setState(actor.state);
                                    } else if (vars[0][i] == 3) {
                                        actor.direction = val;
                                        actor.setDirection(actor.direction);
                                    }
                                }
                            }
                            // An actor whose restored flags match this mask is removed instead of
                            // being given its attributes.
                            if (actor.hasFlag(-2147483520)) {
                                actor.setActive(false);
                                continue;
                            }
                            // Part 1 values follow the part 0 values in the same array and go into
                            // attrs.
                            if (vars[1] != null) {
                                int length = vars[1].length;
                                for (int i = 0; i < length; i++) {
                                    actor.stats[vars[1][i]] = data[dataIdx++];
                                }
                            }
                            System.out.println("更改对象，actorID = " + actor.globalId);
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Resets every flag variable and task status and forgets all saved actor states. Used for a
     * new game.
     */
    private static void clearAllState() {
        for (int i = 0; i < Flags.vars.length; i++) {
            Flags.vars[i] = 0;
        }
        for (int i = 0; i < Item.all.length; i++) {
            if (Item.all[i] != null) {
                Item.all[i].status = 0;
            }
        }
        actorStates.clear();
    }

    protected final void showNotify() {
    }

    /**
     * Losing the screen pauses the game, except in scene 24, stops the music, and drops any held
     * keys.
     */
    public final void hideNotify() {
        if (scene != 24) {
            paused = true;
        }
        if (Music.enabled) {
            Music.stop();
        }
        Input.clear();
    }

    /**
     * A touch while paused resumes the game, through keyPressed.
     */
    public final void pointerPressed(int x, int y) {
        if (paused) {
            instance.keyPressed(5);
        }
    }

    /**
     * Releasing a touch clears every held key.
     */
    public final void pointerReleased(int x, int y) {
        Input.clear();
    }

    /**
     * Builds a comma-separated reward list, and -32768 marks an empty field. A money reward of 500
     * plus item reward count 2 gives 金钱+500 followed by a comma and the item name with X2.
     */
    private static String describeReward(int itemId) {
        Item item = Item.all[itemId];
        String desc = "";
        if (item.rewardType1 != -32768) {
            switch (item.rewardType1) {
                case 1:
                    desc += "最大生命+" + item.rewardValue1;
                    break;
                case 3:
                    desc += "最大魔法+" + item.rewardValue1;
                    break;
                case 4:
                    desc += "攻击力+" + item.rewardValue1;
                    break;
                case 5:
                    desc += "防御力+" + item.rewardValue1;
                    break;
                case 14:
                    desc += "金钱+" + item.rewardValue1;
                    break;
                case 19:
                    desc += "等级+" + item.rewardValue1;
                    break;
                case 35:
                    desc += "经验值+" + item.rewardValue1;
                    break;
                default:
                    break;
            }
        }
        if (item.rewardType2 != -32768) {
            if (desc != "") {
                desc += ",";
            }
            switch (item.rewardType2) {
                case 1:
                    desc += "最大生命+" + item.rewardValue2;
                    break;
                case 3:
                    desc += "最大魔法+" + item.rewardValue2;
                    break;
                case 4:
                    desc += "攻击力+" + item.rewardValue2;
                    break;
                case 5:
                    desc += "防御力+" + item.rewardValue2;
                    break;
                case 14:
                    desc += "金钱+" + item.rewardValue2;
                    break;
                case 19:
                    desc += "等级+" + item.rewardValue2;
                    break;
                case 35:
                    desc += "经验值+" + item.rewardValue2;
                    break;
                default:
                    break;
            }
        }
        if (item.rewardEquip != -32768) {
            if (desc != "") {
                desc += ",";
            }
            game.Item stat = game.Item.create(0, item.rewardEquip);
            desc += stat.getName() + "X" + item.rewardEquipCount;
        }
        if (item.rewardItem != -32768) {
            if (desc != "") {
                desc += ",";
            }
            game.Item stat = game.Item.create(1, item.rewardItem);
            desc += stat.getName() + "X" + item.rewardItemCount;
        }
        return desc;
    }

    /**
     * Draws up to three task rows from taskPage, numbered from 1. The highlighted row is white,
     * complete tasks are grey and others cyan, and rows beyond taskCount are not drawn.
     */
    private static void drawTaskList(Graphics g, int[] box, int unused1, int unused2) {
        for (int i = 0; i < 3; i++) {
            Item item = Item.all[dialogTask.taskIds[taskPage + i]];
            if (taskPage + i >= dialogTask.taskCount) {
                return;
            }
            String prefix;
            if (item.kind == 0) {
                prefix = taskPage + i + 1 + "." + "主线:" + item.title;
            } else {
                prefix = taskPage + i + 1 + "." + "支线:" + item.title;
            }
            if (taskRow == i) {
                g.setColor(0xFFFFFF);
                g.drawString(prefix, box[1], box[2] + i * 20, 0);
            } else if (item.status == 100) {
                g.setColor(125, 125, 125);
                g.drawString(prefix, box[1], box[2] + i * 20, 0);
            } else {
                g.setColor(0x00FFFF);
                g.drawString(prefix, box[1], box[2] + i * 20, 0);
            }
        }
    }

    /**
     * Lets the loader read the current step.
     */
    static int getLoadStep() {
        return loadStep;
    }

    // 分步加载地图资源，返回新的步骤值
    static int nextLoadStep() {
        // Each call runs at most one milestone and then returns the counter plus one, so the
        // milestones run in order 1, 15, 25, 59, 80 and updateLoading finishes at 100.
        if (loadStep == 1) {
            if (loadStep == 1) {
                unload(false);
                if (prevMap != -1) {
                    int targetMapId = prevMap;
                    int[] mapResourceArray;
                    if (targetMapId == -1) {
                        mapResourceArray = null;
                    } else {
                        // Bitset over animation ids: id 70 sets bit 6 of word 1. Reading the bits
                        // back yields each id of the previous map once, in ascending order, for
                        // AnimBank.releaseImages.
                        long[] usedResourceBits = new long[GameData.animCount / 64 + 1];
                        for (int j = GameData.mapAnims[targetMapId].length - 1; j >= 0; j--) {
                            short currentResourceId = GameData.mapAnims[targetMapId][j];
                            usedResourceBits[currentResourceId / 64] |= 1L << currentResourceId % 64;
                        }
                        int[] tempUsedResourceIndices = new int[GameData.animCount];
                        int usedCount = 0;
                        for (int k = 0; k < GameData.animCount; k++) {
                            int bitIndex = k / 64;
                            int bitOffsetInLong = k % 64;
                            if ((usedResourceBits[bitIndex] & 1L << bitOffsetInLong) != 0L) {
                                tempUsedResourceIndices[usedCount] = k;
                                usedCount++;
                            }
                        }
                        mapResourceArray = new int[usedCount];
                        System.arraycopy(tempUsedResourceIndices, 0, mapResourceArray, 0, usedCount);
                    }
                    mapActorIds = mapResourceArray;
                    AnimBank.releaseImages(mapResourceArray, GameData.anims, GameData.images);
                }
                System.gc();
            }
        } else if (loadStep == 15) {
            Runtime.getRuntime().freeMemory();
            TileMap tileMap = TileMap.create();
            tileMap.load(mapId, "/bin/ty.bin");
            mapRenderer = new MapRenderer(tileMap);
            Flags.loadMap(mapId);
        } else if (loadStep == 25) {
            int targetMapId = mapId;
            long[] usedResourceBits = new long[GameData.animCount / 64 + 1];
            for (int i = 0; i < usedResourceBits.length; i++) {
                usedResourceBits[i] = 0L;
            }
            for (int j = GameData.mapAnims[targetMapId].length - 1; j >= 0; j--) {
                short currentResourceId = GameData.mapAnims[targetMapId][j];
                usedResourceBits[currentResourceId / 64] |= 1L << currentResourceId % 64;
            }
            int usedCount = 0;
            for (int k = 0; k < GameData.animCount; k++) {
                if ((usedResourceBits[k / 64] & 1L << k % 64) != 0L) {
                    usedCount++;
                }
            }
            int[] tempUsedResourceIndices = new int[usedCount];
            int usedIndex = 0;
            for (int k = 0; k < GameData.animCount; k++) {
                if ((usedResourceBits[k / 64] & 1L << k % 64) != 0L) {
                    tempUsedResourceIndices[usedIndex] = k;
                    usedIndex++;
                }
            }
            filteredIds = tempUsedResourceIndices;
        } else if (loadStep == 59) {
            Runtime.getRuntime().freeMemory();
            AnimBank.bindImages("/bin/ba.bin", filteredIds, GameData.anims, GameData.images);
            AnimBank.layers = GameData.images;
            loadStep = 59;
        } else if (loadStep == 80) {
            Runtime.getRuntime().freeMemory();
            gameData.loadMap(mapId);
            MapRenderer.loadMap(mapId);
        }
        return ++loadStep;
    }
}
