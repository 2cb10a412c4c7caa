package unnamed;

import game.Assets;
import game.GameState;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor and the object kept in GameState's pool. Positions and speeds are in 1/256
 * pixel; posY is the feet. Flag masks carry a selector in their top bits: 0x80000000 tests the
 * flags word (the map record's flags: bit 0 faces left, 3 drawn, 7 removed), 0x40000000 the
 * events word (0x80000 set up pending, 0x100000 hit taken, 0x10000 swing has hit, 0x800000 was
 * struck, 0x200000 died: its record is removed when it leaves) and no selector the miscFlags word.
 * An actor's stats are rebuilt on every update from the values they held after its last think
 * (Pet clears them before), so what a setup derives and the damage taken both last.
 */
public class Actor {
    // Record fields (GameData.actorData): the saved-var codes are record offsets.
    // REC_HIT is the action a spawned attack plays when it hits (Enemy's hitAnim).
    public static final int REC_TYPE = 0, REC_ANIM = 1, REC_FLAGS = 2, REC_FACING = 3, REC_DEPTH = 4,
            REC_HIT = 5, REC_STATE = 7, REC_X = 8, REC_Y = 9;
    private static final int GRAVITY = 256, MAX_FALL = 3072;

    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    public static short[] tmpRect = new short[4];
    /** Frames since the map was entered. */
    public static int frameCounter;
    /** Map record used by the next forced spawn without a slot (see create). */
    private static int spawnRecord = -1;
    private static byte[][] layout = { { REC_FLAGS, REC_X, REC_Y, REC_STATE, REC_FACING }, null };

    // Session state of the hero, read by GameState as Hero.x.
    public static int castProgress, stateTimer, freeCooldownTicks, energy, energyMax = 100;
    public static int specialMapA = -1, specialMapB = -1;
    public static int[] skillCooldowns = new int[3];
    public static Actor summon;
    public static boolean darkened, showCastBar, timedMode, engaged;
    // Gates, read as Enemy.x: the gate touched, its tile pairs (column, row) on the target maps,
    // the gates opened so far and the request to travel; hideHud hides the status panel.
    public static int gateIndex, gateState;
    public static short[] gateTiles = { 5, 3, 5, 3, 5, 3, 5, 3, 5, 3, 5, 3, 5, 3, 5, 3 };
    public static boolean[] opened = new boolean[8];
    public static boolean travelRequested, hideHud;
    // Pet groups on the special maps, read as Pet.x: member count and the members' map ids.
    public static int[][] groupCounts = new int[10][1];
    public static int[][] groupMembers = new int[10][10];

    public int posX, posY, velX, velY, accelX, accelY, carrySpeed;
    public int flags, events, miscFlags, hitMask;
    public int state, direction = 1, depth, stateTicks, lifeTicks, invulnerableTicks;
    public int[] stats = new int[40];
    private int[] kept;
    public short[] params = new short[12];
    public Anim anim;
    public int animId = -1, animSet, hitAnim, moveType;
    public int typeId, globalId = -1, ownerId = -1, poolIndex = -1, record = -1;
    public boolean active, onGround, inAir, onPlatform, hitCeiling, hitWall, hitAnimSuppressed;
    public boolean stopOnLand, persistent, dirty, moved;
    public Actor contact;
    public int contactSides;
    public Vector overlays = new Vector();
    public int extraUpdates;
    // Script state: the slot in the running script (-1 none) and the next track step.
    public int scriptSlot = -1, scriptStep;
    public boolean scriptMoving, scriptActing, done;

    /**
     * Spawns a copy of map record `recordId` at (x, y) through the pool; flip faces it right.
     */
    public static Actor create(int recordId, int x, int y, boolean flip) {
        if (recordId < 0 || recordId >= GameData.actorCount) {
            return null;
        }
        GameState.selectTrack(recordId);
        spawnRecord = recordId;
        Actor a = GameState.spawnActor(-1, true);
        spawnRecord = -1;
        if (a != null) {
            a.posX = x;
            a.posY = y;
            a.setDirection(flip ? 1 : -1);
            a.activate();
        }
        return a;
    }

    /** A stored facing code as a direction: negative is left, anything else right. */
    public static int directionFor(int code) {
        return code < 0 ? -1 : 1;
    }

    /** Writes a saved var (a record field) of map actor globalId. */
    public static void setSavedVar(int globalId, short code, int value) {
        if (globalId >= 0 && globalId < GameData.actorCount) {
            GameData.actorData[GameData.actorOffsets[globalId] + code] = (short) value;
        }
    }

    /** Record fields saved for persistent actors (part 0) and stats restored after them (part 1). */
    public static byte[][] savedVarLayout() {
        return layout;
    }

    /** True when the hero's experience has reached the next level. */
    public static boolean checkLevelUp() {
        Actor h = GameState.hero;
        return h != null && h.stats[11] > 0 && h.stats[35] >= h.stats[11];
    }

    /** Draws the hero's floating messages above everything. */
    public static void drawOverlay(Graphics g) {
        Effect.drawAll(g, EffectLists.labels);
    }

    /** Fills a pool slot from map record `slot` (or the record create asked for). */
    public boolean init(short actorId, int slot, boolean force) {
        int rec = slot >= 0 ? slot : spawnRecord;
        if (rec < 0 || GameData.actorData == null) {
            return false;
        }
        int off = GameData.actorOffsets[rec];
        int recFlags = GameData.actorData[off + REC_FLAGS];
        if ((recFlags & 0x80) != 0 || (recFlags & 2) != 0 && slot >= 0 && !force) {
            return false;
        }
        poolIndex = actorId;
        globalId = slot;
        record = rec;
        typeId = GameData.actorData[off + REC_TYPE];
        flags = GameData.actorData[off + REC_FLAGS] & 0xFFFF;
        depth = GameData.actorData[off + REC_DEPTH];
        hitAnim = GameData.actorData[off + REC_HIT];
        posX = GameData.actorData[off + REC_X] << 8;
        posY = GameData.actorData[off + REC_Y] << 8;
        if (this != GameState.hero) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
            animSet = GameData.actorData[off + REC_ANIM];
        }
        for (int i = 0; i < params.length; i++) {
            params[i] = GameData.actorData[off + 15 + i];
        }
        kept = null;
        velX = velY = accelX = accelY = carrySpeed = 0;
        events = 0x80000;
        scriptSlot = -1;
        scriptMoving = scriptActing = done = false;
        contact = null;
        lifeTicks = stateTicks = invulnerableTicks = 0;
        active = true;
        AnimBank data = animSet >= 0 && animSet < GameData.animCount ? GameData.anims[animSet] : null;
        anim = data == null ? null : new Anim(data, 0, 0, 0);
        setDirection(directionFor(GameData.actorData[off + REC_FACING]));
        state = GameData.actorData[off + REC_STATE];
        return true;
    }

    /** Resets the runtime state of an actor already in the pool. */
    public void init() {
        events = 0;
        velX = velY = accelX = accelY = 0;
        invulnerableTicks = 0;
        active = true;
    }

    public void initNewGame() {
        resetStats();
        init();
    }

    public void resetStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
    }

    /** Starts an actor that has just been spawned: its record state and animation. */
    public void activate() {
        active = true;
        setState(state);
        playAnim(state);
        syncAnim();
    }

    /** Agrees to leave the pool; a removed map actor keeps its removal in the record. */
    public boolean deactivate() {
        if (hasFlag(0x40200000)) {
            flags |= 0x80;
        }
        if (hasFlag(0x80000080)) {
            setSavedVar(globalId, (short) REC_FLAGS, flags);
        }
        active = false;
        return true;
    }

    public void onDeactivate() {
        if (anim != null) {
            anim.release();
            anim = null;
        }
        animId = -1;
        if (GameState.overlayActor == this) {
            GameState.overlayActor = null;
        }
    }

    /** setActive(false) takes the actor out of the world on its next update. */
    public void setActive(boolean on) {
        active = on;
        if (!on && poolIndex < 0 && anim != null) {
            anim.release();
        }
    }

    private void release() {
        if (poolIndex >= 0 && GameState.actors != null && GameState.actors[poolIndex] == this
                && GameState.releaseActor(poolIndex) != null) {
            onDeactivate();
        }
    }

    /** One animation tick; false once the actor has left the world. */
    public boolean update() {
        moved = false;
        if (!active) {
            release();
            return false;
        }
        if (this == GameState.hero) {
            frameCounter++;
        }
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
        }
        if (kept != null) {
            System.arraycopy(kept, 0, stats, 0, stats.length);
        }
        // miscFlags bit 24 (Hero.init; Enemy and Pet for type flag 8) keeps gravity on, so a fall
        // resumes after a move that stopped it (the hero's dive)
        if ((miscFlags & 0x1000000) != 0 && accelY == 0) {
            accelY = GRAVITY;
        }
        stateTicks++;
        if (anim != null) {
            anim.advance();
        }
        syncAnim();
        return true;
    }

    /** The animation step that GameState.updateActors runs while a scene holds the keys. */
    public boolean animate() {
        return update();
    }

    /** Extra hero update granted by GameState.hero.extraUpdates. */
    public void extraUpdate() {
        update();
    }

    /** Behaviour hook: false when the actor should not act this frame. */
    public boolean think() {
        if (!active) {
            return false;
        }
        // An attack carries its damage in params[4]: a map actor's is its record field 19.
        if (hasFlag(0x40080000) && stats[4] == 0) {
            stats[4] = params[4];
        }
        // Kind 1 is someone to talk to: fire while the hero touches it starts its script, record
        // field 15.
        if (GameData.actorTypes[typeId] == 1 && GameState.scene == 4 && Input.isPressed(16384)) {
            getBox(1, boxA);
            GameState.hero.getBox(1, boxB);
            if (Assets.intersects(boxA, boxB)) {
                Flags.start(readParam(16399));
            }
        }
        return true;
    }

    /** Moves actors that do not move themselves in think (the hero and plain actors). */
    public void applyMovement() {
        keep();
        if (moved || this instanceof Enemy || this instanceof Pet) {
            return;
        }
        updatePosition();
    }

    /** Keeps the stats for the next update (see the class comment); the hero's stay as they are. */
    private void keep() {
        if (this != GameState.hero) {
            if (kept == null) {
                kept = new int[stats.length];
            }
            System.arraycopy(stats, 0, kept, 0, stats.length);
        }
    }

    /** Integrates speed and acceleration and resolves the body box against the tile map. */
    public void updatePosition() {
        moved = true;
        velX += accelX;
        velY += accelY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        posX += velX;
        posY += velY;
        clampToWorld();
        getBox(1, boxA);
        checkTerrain(boxA, velX != 0 ? velX : getFacing());
        if (this instanceof Hero) {
            ((Hero) this).checkCollisions();
        }
        syncAnim();
    }

    /** Gives the actor gravity. */
    public void initPhysics() {
        accelY = GRAVITY;
        velX = velY = accelX = 0;
    }

    /** Gravity for actors of type flag 8 (bodies that fall). */
    public void initBody() {
        if (accelY == 0 && !onGround) {
            accelY = GRAVITY;
        }
    }

    /** HP from the actor's parameters when its record gives none. */
    public void initStats() {
        if (stats[1] == 0) {
            stats[1] = stats[0] = Math.max(1, (int) params[0]);
        }
    }

    /** Speed toward the facing direction (pixels per tick) with gravity, for walkers. */
    public void updatePhysics(int speed, boolean fly) {
        velX = getFacing() * speed * 256 / 16;
        if (!fly && accelY == 0) {
            accelY = GRAVITY;
        }
    }

    /** Puts the actor on the ground below it. */
    public void settle() {
        for (int i = 0; i < 32 && !onGround; i++) {
            posY += 4 << 8;
            getBox(1, boxA);
            checkTerrain(boxA, getFacing());
        }
    }

    public void clampToWorld() {
        if (MapRenderer.tileMap == null) {
            return;
        }
        int w = MapRenderer.tileMap.pixelWidth << 8;
        int h = MapRenderer.tileMap.pixelHeight << 8;
        posX = Math.max(0, Math.min(w - 1, posX));
        posY = Math.max(0, Math.min(h - 1, posY));
    }

    private static int tile(int x, int y) {
        return MapRenderer.tileMap == null ? 0 : MapRenderer.tileMap.tileAt(x >> 4, y >> 4);
    }

    /**
     * Resolves the world box against solid tiles (1) and platforms (17, only from above) and sets
     * onGround, hitWall and hitCeiling; dir is the horizontal direction of motion. The box moves
     * with each correction, so a second call with the same box changes nothing.
     */
    public void checkTerrain(short[] box, int dir) {
        hitWall = hitCeiling = false;
        if (box[0] == box[2] || MapRenderer.tileMap == null) {
            onGround = false;
            return;
        }
        int x1 = box[0] + 1, x2 = box[2] - 1, top = box[1], bottom = box[3];
        // walls at the leading edge, above the feet (where they were before this tick's fall)
        int fx = dir > 0 ? box[2] : box[0];
        int prevBottom = bottom - Math.max(0, velY >> 8);
        for (int y = top + 2; y < prevBottom - 4; y += 8) {
            if (tile(fx, y) == 1) {
                hitWall = true;
                int edge = dir > 0 ? (fx & ~15) - 1 : (fx | 15) + 1;
                posX += edge - fx << 8;
                velX = 0;
                x1 += edge - fx;
                x2 += edge - fx;
                box[0] += edge - fx;
                box[2] += edge - fx;
                break;
            }
        }
        // ground: a solid tile, or a platform whose top the feet passed this tick
        onGround = false;
        onPlatform = false;
        prevBottom = bottom - (velY >> 8);
        for (int x = x1; ; x = x2) {
            int t = tile(x, bottom);
            int tileTop = bottom & ~15;
            if (velY >= 0 && (t == 1 || t == 17 && prevBottom <= tileTop + 1)) {
                onGround = true;
                onPlatform = t == 17;
                posY -= bottom - tileTop + 1 << 8;
                box[1] -= bottom - tileTop + 1;
                box[3] -= bottom - tileTop + 1;
                break;
            }
            if (x == x2) {
                break;
            }
        }
        if (!onGround && velY >= 0 && (tile(x1, bottom + 1) == 1 || tile(x2, bottom + 1) == 1
                || (tile(x1, bottom + 1) == 17 || tile(x2, bottom + 1) == 17) && (bottom + 1 & 15) == 0)) {
            onGround = true;
        }
        if (onGround && velY > 0) {
            velY = 0;
            if (accelY > GRAVITY) {
                accelY = GRAVITY;
            }
        }
        // ceiling
        if (velY < 0 && (tile(x1, top) == 1 || tile(x2, top) == 1)) {
            hitCeiling = true;
            posY += ((top | 15) + 1 - top) << 8;
            box[3] += (top | 15) + 1 - top;
            box[1] = (short) ((top | 15) + 1);
            velY = 0;
        }
    }

    /** True when the actor's position is further than (dx, dy) pixels outside the view. */
    public boolean isOffScreen(int dx, int dy) {
        int x = posX >> 8, y = posY >> 8;
        return x < Config.viewX - dx || x > Config.viewX + 320 + dx || y < Config.viewY - dy
                || y > Config.viewY + 240 + dy;
    }

    // ---- flags ----

    private int word(int mask) {
        return mask < 0 ? flags : (mask & 0x40000000) != 0 ? events : miscFlags;
    }

    public boolean hasFlag(int mask) {
        int m = mask & 0x3FFFFFFF;
        return (word(mask) & m) == m;
    }

    public void setFlag(int mask) {
        int m = mask & 0x3FFFFFFF;
        if (mask < 0) {
            flags |= m;
        } else if ((mask & 0x40000000) != 0) {
            events |= m;
        } else {
            miscFlags |= m;
        }
    }

    public void clearFlag(int mask) {
        int m = ~(mask & 0x3FFFFFFF);
        if (mask < 0) {
            flags &= m;
        } else if ((mask & 0x40000000) != 0) {
            events &= m;
        } else {
            miscFlags &= m;
        }
    }

    /** A bit of the actor type's flags (1 damageable, 8 falls, 32 solid to the hero). */
    public boolean hasProperty(int bit) {
        return GameData.typeFlags != null && typeId >= 0 && typeId < GameData.typeFlags.length
                && (GameData.typeFlags[typeId] & bit) != 0;
    }

    /** Parameter 0x4000 | n is field n of the actor's map record; others are stats. */
    public short readParam(int id) {
        if ((id & 0x4000) != 0) {
            int n = id & 0x3FFF;
            if (record < 0 || GameData.actorData == null || record >= GameData.actorCount) {
                return 0;
            }
            int off = GameData.actorOffsets[record] + n;
            int end = record + 1 < GameData.actorCount ? GameData.actorOffsets[record + 1] : GameData.actorData.length;
            return off < end ? GameData.actorData[off] : 0;
        }
        return id >= 0 && id < stats.length ? (short) stats[id] : 0;
    }

    // ---- state, facing, animation ----

    public boolean setState(int s) {
        state = s;
        stateTicks = 0;
        return true;
    }

    public void setDirection(int d) {
        direction = d < 0 ? -1 : 1;
        if (direction < 0) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        if (anim != null) {
            anim.setFlip(direction);
        }
    }

    public int getFacing() {
        return (flags & 1) != 0 ? -1 : 1;
    }

    public void turnAround() {
        setDirection(-getFacing());
    }

    public boolean isFacing(Actor other) {
        return (other.posX - posX) * getFacing() >= 0;
    }

    public void faceTowards(Actor other) {
        setDirection(other.posX < posX ? -1 : 1);
    }

    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
        syncAnim();
    }

    /** Plays action id of the actor's bank; the hero's actions also set its speed (Actions.MOTION). */
    public void playAnim(int id) {
        animId = id;
        if (anim != null) {
            anim.setAction(id);
        }
        if (this instanceof Actions) {
            for (int i = 0; i < Actions.MOTION.length; i++) {
                if (Actions.MOTION[i][0] == id) {
                    velX = getFacing() * Actions.MOTION[i][1];
                    if (Actions.MOTION[i][2] != 0) {
                        velY = Actions.MOTION[i][2];
                    }
                }
            }
        }
    }

    /** The portrait expression of a speaking actor: its action e. */
    public void setExpression(int e) {
        if (e >= 0) {
            playAnim(e);
        }
    }

    private void syncAnim() {
        if (anim != null) {
            anim.setPosition((posX >> 8) - Config.viewX, (posY >> 8) - Config.viewY);
            anim.setFlip(getFacing());
        }
    }

    /** Screen y of the feet. */
    public int getDrawY() {
        return posY >> 8;
    }

    public void render(Graphics g) {
        if (anim == null) {
            return;
        }
        // blink while invulnerable
        if (invulnerableTicks > 0 && (invulnerableTicks & 2) != 0) {
            return;
        }
        syncAnim();
        anim.draw(g);
    }

    /** Frame shadows and marks under the actor (the hero's after-images while dashing). */
    public void drawUnderlay(Graphics g) {
    }

    /** Icons above the actor (Buff objects in overlays). */
    public void drawOverlays(Graphics g, int x, int y) {
        for (int i = 0; i < overlays.size(); i++) {
            Object o = overlays.elementAt(i);
            if (o instanceof Buff) {
                ((Buff) o).draw(g, x - 6 + i * 12, getDrawY() - Config.viewY - 70);
            }
        }
    }

    // ---- boxes and combat ----

    /** World box `kind` (1 body, 2 attack) of the current frame; an empty box has x1 == x2. */
    public short[] getBox(int kind, short[] out) {
        if (anim == null) {
            out[0] = out[2] = (short) (posX >> 8);
            out[1] = out[3] = (short) (posY >> 8);
            return out;
        }
        anim.setFlip(getFacing());
        anim.getBox(kind, out);
        if (out[0] == out[2] && kind == 1) {
            // no body box in the frame: a 16x32 box on the feet
            out[0] = -8;
            out[2] = 8;
            out[1] = -32;
            out[3] = 0;
        }
        int x = posX >> 8, y = posY >> 8;
        out[0] += x;
        out[2] += x;
        out[1] += y;
        out[3] += y;
        return out;
    }

    /** This actor's attack box meets the other's body box. */
    public boolean hits(Actor other) {
        getBox(2, boxA);
        if (boxA[0] == boxA[2]) {
            return false;
        }
        other.getBox(1, boxB);
        return Assets.intersects(boxA, boxB);
    }

    /** Picks up or touches another actor: the body boxes meet. */
    public boolean tryContact(Actor other) {
        getBox(1, boxA);
        other.getBox(1, boxB);
        boolean met = Assets.intersects(boxA, boxB);
        if (met && other != GameState.hero && (GameData.typeFlags[other.typeId] & 1) != 0) {
            other.setFlag(0x40800000);
            other.receiveHit(this);
        }
        return met;
    }

    /** Melee against the hero with this actor's attack box. */
    public void meleeHit() {
        if (stats[4] > 0 && GameState.hero != null && hits(GameState.hero)) {
            GameState.hero.onHit(stats[4]);
        }
    }

    /** Takes a hit from an attacker: damage is its attack less this actor's defence. */
    public void receiveHit(Actor attacker) {
        int damage = attacker.stats[4] - stats[5];
        if (damage < 1) {
            damage = 1;
        }
        stats[0] -= damage;
        keep();
        setFlag(0x40100000);
        if (stats[0] <= 0 && hasProperty(1)) {
            Effect.label(posX, posY - (40 << 8), "-" + damage, 0xFFFF00);
        } else {
            Effect.label(posX, posY - (40 << 8), "-" + damage, 0xFFFFFF);
        }
    }

    /** The hero is struck for `damage`; false while invulnerable or dead. */
    public boolean onHit(int damage) {
        if (invulnerableTicks > 0 || stats[0] <= 0 || damage <= 0) {
            return false;
        }
        damage -= stats[5];
        if (damage < 1) {
            damage = 1;
        }
        stats[0] = Math.max(0, stats[0] - damage);
        setFlag(0x40100000);
        Effect.label(posX, posY - (50 << 8), "-" + damage, 0xFF0000);
        return true;
    }

    /** The current frame's event on the tick it is entered, -1 for none. */
    public int frameEvent() {
        return anim == null ? -1 : anim.event();
    }

    /** The frame just entered carries an event (a hit or a shot). */
    public boolean isHitFrame() {
        return frameEvent() >= 0;
    }

    /**
     * The swing of the current frame hits every damageable actor in reach, once per swing: a
     * frame without an attack box ends the swing.
     */
    public void endAttack() {
        getBox(2, tmpRect);
        if (tmpRect[0] == tmpRect[2]) {
            clearFlag(0x40010000);
            return;
        }
        if (hasFlag(0x40010000)) {
            return;
        }
        for (int i = GameState.headActor; i >= 0; i = GameState.nextLink[i]) {
            Actor t = GameState.actors[i];
            if (t != this && t.hasProperty(1) && t.stats[0] > 0 && t.invulnerableTicks <= 0 && t.hasFlag(0x80000008)) {
                t.getBox(1, boxB);
                if (Assets.intersects(tmpRect, boxB)) {
                    setFlag(0x40010000);
                    t.setFlag(0x40800000);
                    t.receiveHit(this);
                }
            }
        }
    }

    /** Landing after a dive: a short shake. */
    public void onLand() {
        Sound.setShake(3, 200);
    }

    /** Which sides (1 left, 2 top, 4 right, 8 bottom) of this body box the other's box meets, within mask. */
    public int overlapSides(Actor other, int mask) {
        getBox(1, boxA);
        other.getBox(1, boxB);
        if (!Assets.intersects(boxA, boxB)) {
            return 0;
        }
        int sides = 0;
        if (boxB[0] <= boxA[0]) {
            sides |= 1;
        }
        if (boxB[1] <= boxA[1]) {
            sides |= 2;
        }
        if (boxB[2] >= boxA[2]) {
            sides |= 4;
        }
        if (boxB[3] >= boxA[3] && boxB[1] >= boxA[1]) {
            sides |= 8;
        }
        return sides & mask;
    }

    /** Stands on or is pushed out of the contact actor found by collideWith. */
    public void resolveCollision() {
        if (contact == null) {
            return;
        }
        contact.getBox(1, boxB);
        getBox(1, boxA);
        if ((contactSides & 8) != 0 && velY >= 0) {
            posY -= boxA[3] - boxB[1] << 8;
            velY = 0;
            onGround = true;
            posX += contact.velX;
        } else if ((contactSides & 1) != 0) {
            posX += boxB[2] - boxA[0] << 8;
        } else if ((contactSides & 4) != 0) {
            posX -= boxA[2] - boxB[0] << 8;
        }
    }

    /** Keeps solid actors apart horizontally. */
    public void resolveOverlap() {
        for (int i = GameState.headActor; i >= 0; i = GameState.nextLink[i]) {
            Actor o = GameState.actors[i];
            if (o != this && o.hasProperty(32)) {
                getBox(1, boxA);
                o.getBox(1, boxB);
                if (Assets.intersects(boxA, boxB)) {
                    posX += (posX < o.posX ? -1 : 1) << 8;
                }
            }
        }
    }

    /** An idle actor (behaviour 2): plays its state's action and faces the hero. */
    public void updateIdle() {
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            playAnim(state);
        }
        if (GameState.hero != null && this != GameState.hero) {
            faceTowards(GameState.hero);
        }
    }

    // ---- stats ----

    /** Level: the curves of StatCurves.HERO give the base attributes. */
    public void setLevel(int level) {
        stats[19] = level;
        refreshStats();
    }

    public void refreshStats() {
        refreshStats(stats[37], true);
    }

    /**
     * Derives the maxima, attack, defence and the experience for the next level from the level and
     * form (stats[37]); keep leaves current HP and MP, otherwise they are clamped to the maxima.
     */
    public void refreshStats(int form, boolean keep) {
        stats[37] = form;
        int lv = Math.max(1, stats[19]);
        stats[1] = StatCurves.value(0, 0, lv);
        stats[3] = StatCurves.value(0, 3, lv);
        stats[4] = StatCurves.value(0, 4, lv);
        stats[5] = StatCurves.value(0, 5, lv);
        stats[11] = StatCurves.value(0, 11, lv);
        if (!keep || stats[0] > stats[1]) {
            stats[0] = Math.min(stats[0], stats[1]);
        }
        if (!keep || stats[2] > stats[3]) {
            stats[2] = Math.min(stats[2], stats[3]);
        }
        if (stats[0] <= 0 && !keep) {
            stats[0] = stats[1];
        }
    }

    /** Experience for killing an actor of the given level. */
    public void addExperience(int level) {
        int exp = 4 + level * 4;
        stats[35] += exp;
        Effect.label(posX, posY - (60 << 8), "经验+" + exp, 0x00FF00);
    }

    /** A message over the actor: style 0 warning, 1 pickup. */
    public void showMessage(int kind, String text, byte style) {
        Effect.label(posX, posY - (56 << 8), text, style == 0 ? 0xFF0000 : 0xFFFF00);
    }

    // ---- camera and scripts ----

    /** Points the camera at the actor. */
    public void followCamera() {
        Config.focusX = posX >> 8;
        Config.focusY = (posY >> 8) - 40;
    }

    /**
     * One step of the running script's track: groups of five shorts (step, x, y, action, facing)
     * in GameData.scriptData[script][scriptSlot]; the actor moves evenly toward the next group.
     */
    public void runScript() {
        int s = GameState.activeSlot;
        if (s < 0 || scriptSlot < 0 || GameData.scriptData == null || s >= GameData.scriptData.length
                || scriptSlot >= GameData.scriptData[s].length) {
            return;
        }
        short[] t = GameData.scriptData[s][scriptSlot];
        int step = GameState.activeStep;
        int k = scriptStep * 5;
        while (k + 4 < t.length && t[k] <= step) {
            if (t[k] == step) {
                if (t[k + 1] >= 0) {
                    setPosition(t[k + 1], t[k + 2]);
                }
                if (t[k + 3] >= 0) {
                    setState(t[k + 3]);
                    playAnim(t[k + 3]);
                }
                if (t[k + 4] != 0) {
                    setDirection(t[k + 4]);
                }
            }
            k += 5;
            scriptStep++;
        }
        if (k + 4 < t.length && t[k + 1] >= 0 && t[k] > step) {
            int left = t[k] - step;
            posX += ((t[k + 1] << 8) - posX) / left;
            posY += ((t[k + 2] << 8) - posY) / left;
            syncAnim();
        }
    }

    public void scriptMove() {
        Flags.stepMove(this);
        syncAnim();
    }

    public void scriptAct() {
        Flags.stepAct(this);
    }

    public void stopScript() {
        scriptSlot = -1;
        scriptStep = 0;
        scriptMoving = scriptActing = false;
        done = true;
    }
}
