/*
 * Drives the player character. Each update() call reads input through the try* helpers and runs a
 * state machine keyed by the actor's state number. It then applies movement and keeps a quest
 * variable in step with the inventory. changeAction() and setState() are the shared entry into a
 * state, usually pairing it with the first animation of that state's row in Actions.ANIMATIONS.
 * Several fields are static and so shared by every Hero: the air-jump and side-jump latches, the
 * regen counter, the dead flag and the two-slot after-image buffer that init() creates. The class
 * also holds inventory and gold, and turns touch positions into key codes for the screen.
 */
package unnamed;

import game.GameMIDlet;
import game.GameState;
import game.Assets;
import game.Item;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero extends unnamed.Actor implements unnamed.Actions {
    /**
     * Taken from GameMIDlet.screen when the hero is constructed; handleTouch sends its synthesized
     * key codes here.
     */
    private GameState screen;
    public int gold;
    /**
     * Counts update ticks toward the next regen point of stats[2]; being static, it keeps counting
     * across Hero instances.
     */
    private static int manaRegenTicks = 0;
    public static int lives = 0;
    /**
     * Set by tryJump for a diagonal jump and consumed in state 6 once the take-off animation ends,
     * which then plays ANIMATIONS[6][3] instead of the plain rise.
     */
    private static boolean pendingSideJump = false;
    public static int counter = 0;
    public static boolean paused = false;
    public static int difficulty = 0;
    /**
     * Latch that allows one air jump per airborne spell; checkLanding resets it when the hero
     * touches ground.
     */
    private static boolean airJumpUsed = false;
    /**
     * Compared with posY in changeAction; both are in the same fixed-point units, where >> 8 gives
     * pixels.
     */
    public int lastSafeY;
    /**
     * Fall limit in 16-pixel tiles, used by changeAction as (7 * 16) << 8 = 28672 fixed-point
     * units.
     */
    private static byte maxFallTiles = 7;
    private static int[][] scaleMatrix = {{16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
    public static boolean dead = false;
    private unnamed.Anim attachedSprite;
    /**
     * Equipment items, looked up by name in countItems rather than by key.
     */
    private Hashtable equipment = new Hashtable();
    /**
     * Consumables keyed by a decimal string; countItems builds the key as (1 << 12) | localId, and
     * removeItem uses String.valueOf of the id it is given.
     */
    private Hashtable consumables = new Hashtable();
    /**
     * Two quick-use slots, refilled with fixed entries of ItemData.itemTable[0] by resetStats.
     */
    private Item[] quickItems = new Item[2];
    /**
     * Palette of the current animation data, refreshed by setAnimSet and passed to every draw in
     * render.
     */
    private short[] palette;
    /**
     * Two-slot after-image buffer rotated by updateAfterImage; slot 1 holds the newest pose, slot
     * 0 the one before.
     */
    private static unnamed.Anim[] afterImages = new unnamed.Anim[2];
    private unnamed.Anim swapSprite;
    public int extraValue;

    public Hero() {
        this.screen = game.GameMIDlet.screen;
    }

    /**
     * Order matters: super.init() first, then the flag bits, physics and the idle action. The
     * after-image sprites are built last, from the current animSet and the pixel position (posX >>
     * 8, e.g. 5120 >> 8 = 20).
     */
    public final void init() {
        super.init();
        // 16777217 sets bits 0 and 24 of miscFlags; bit 0 is the one setState later sets or
        // clears.
        this.miscFlags |= 16777217;
        initPhysics();
        changeAction(0, -1, true);
        afterImages[0] = new unnamed.Anim(unnamed.GameData.anims[this.animSet], this.posX >> 8, this.posY >> 8);
        afterImages[1] = new unnamed.Anim(unnamed.GameData.anims[this.animSet], this.posX >> 8, this.posY >> 8);
        this.attachedSprite = null;
    }

    /**
     * Returns the hero to a new-game state. Containers and gold are emptied and every stat zeroed,
     * then fixed slots get -1 or 1 before setLevel(1) runs. refreshStats() comes last, so derived
     * values see the final base stats.
     */
    public final void resetStats() {
        this.equipment.clear();
        this.consumables.clear();
        this.quickItems = new Item[2];
        this.gold = 0;
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = 0;
        }
        this.stats[21] = -1;
        this.stats[22] = -1;
        this.stats[20] = -1;
        this.stats[24] = -1;
        this.stats[27] = -1;
        this.stats[31] = 1;
        this.stats[33] = 1;
        this.stats[34] = 0;
        setLevel(1);
        this.overlays.removeAllElements();
        this.stats[37] = 0;
        this.animSet = 0;
        this.quickItems[0] = Item.create((short) 2, ItemData.itemTable[0][3]);
        this.quickItems[1] = Item.create((short) 2, ItemData.itemTable[0][5]);
        // Caps stats[6] at 100 before refreshStats; any value of 100 or more becomes exactly 100.
        if (this.stats[6] >= 100) {
            this.stats[6] = 100;
        }
        refreshStats();
    }

    /**
     * Only 0, 1 and 2 change animSet; any other value keeps the current set, but the animation is
     * still rebuilt at the hero's pixel position and the action reset to 0.
     */
    public final void setAnimSet(int setIndex, boolean flag) {
        if (setIndex == 0) {
            this.animSet = 0;
        } else if (setIndex == 1) {
            this.animSet = 1;
        } else if (setIndex == 2) {
            this.animSet = 2;
        }
        this.anim = new unnamed.Anim(unnamed.GameData.anims[this.animSet], this.posX >> 8, this.posY >> 8);
        // The palette must follow the new animation data, since render always draws with
        // this.palette.
        this.palette = this.anim.data.getPalette();
        changeAction(0, -1, true);
    }

    /**
     * Plain reference assignment, so both heroes then share the same Hashtables, quick-item array
     * and stats array; later changes through either hero show in both.
     */
    public final void copyFrom(Hero player) {
        this.equipment = player.equipment;
        this.consumables = player.consumables;
        this.quickItems = player.quickItems;
        this.stats = player.stats;
        this.gold = player.gold;
        new StringBuffer().append(this.stats[19]).append("").toString();
    }

    /**
     * Always returns true. Bit 0 of miscFlags is set only for states 0, 1 and 2 while no contact
     * actor is held, and is cleared (& -2) in every other case. hitMask is reset to 1293 on every
     * state change.
     */
    public final boolean setState(int state) {
        super.setState(state);
        if ((state == 1 || state == 0 || state == 2) && this.contact == null) {
            this.miscFlags |= 1;
        } else {
            this.miscFlags &= -2;
        }
        this.hitMask = 1293;
        return true;
    }

    /**
     * Enters a state through setState and clears inAir. When reset is true it plays that state's
     * default animation. Row 9 starts at entry 2 rather than 0, and states without a case keep
     * whatever animation is playing. Air jumps pass reset false and play their own animation right
     * after.
     */
    public final boolean changeAction(int action, int flag, boolean reset) {
        setState(action);
        this.inAir = false;
        if (reset) {
            switch (action) {
                case 0:
                    playAnim(unnamed.Actions.ANIMATIONS[0][0]);
                    break;
                case 2:
                    playAnim(unnamed.Actions.ANIMATIONS[2][0]);
                    break;
                case 5:
                    playAnim(unnamed.Actions.ANIMATIONS[5][0]);
                    break;
                case 6:
                    playAnim(unnamed.Actions.ANIMATIONS[6][0]);
                    break;
                case 9:
                    playAnim(unnamed.Actions.ANIMATIONS[9][2]);
                    break;
                case 10:
                    // The fall check compares against 7 tiles: (7 * 16) << 8 = 28672. For example
                    // lastSafeY 0 and posY 30000 exceeds it, and posY 20000 does not.
                    if (this.posY - this.lastSafeY > (maxFallTiles * 16) << 8) {
                        playAnim(unnamed.Actions.ANIMATIONS[10][0]);
                        break;
                    }
                    playAnim(unnamed.Actions.ANIMATIONS[10][0]);
                    break;
                case 11:
                    playAnim(unnamed.Actions.ANIMATIONS[11][0]);
                    break;
                case 12:
                    playAnim(unnamed.Actions.ANIMATIONS[12][0]);
                    break;
                case 13:
                    playAnim(unnamed.Actions.ANIMATIONS[13][0]);
                    break;
                case 14:
                    playAnim(unnamed.Actions.ANIMATIONS[14][0]);
                    break;
            }
        }
        return true;
    }

    /**
     * Returns 8 when ahead differs from the hasFlag(-2147483647) result and 4 otherwise, so
     * forwardKey(true) and forwardKey(false) always give opposite codes.
     */
    private int forwardKey(boolean ahead) {
        if (ahead ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same pattern as forwardKey, choosing between 64 and 32.
     */
    private int diagonalKey(boolean ahead) {
        if (ahead != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    /**
     * Twelve ticks of invulnerability are granted only when Actor.onHit accepted the hit.
     */
    public final boolean onHit(int facing) {
        if (super.onHit(facing)) {
            this.invulnerableTicks = 12;
            return true;
        }
        return false;
    }

    /**
     * Held or just pressed both count; on success the hero enters state 2 with its walk animation.
     */
    private boolean tryWalk() {
        if (!unnamed.Input.isHeld(forwardKey(true)) && !unnamed.Input.isPressed(forwardKey(true))) {
            return false;
        }
        changeAction(2, -1, true);
        return true;
    }

    /**
     * Pressing the backward key only flips facing; the state is left unchanged.
     */
    private boolean tryTurn() {
        if (!unnamed.Input.isHeld(forwardKey(false)) && !unnamed.Input.isPressed(forwardKey(false))) {
            return false;
        }
        turnAround();
        return true;
    }

    /**
     * Checks three inputs in priority order: key 1 is a straight jump, the forward diagonal is a
     * jump that becomes a side jump, and the backward diagonal turns first and then side-jumps.
     * Only the first match acts.
     */
    private void tryJump() {
        if (unnamed.Input.isPressed(1) || unnamed.Input.isHeld(1)) {
            changeAction(6, -1, true);
        } else if (unnamed.Input.isPressed(diagonalKey(true)) || unnamed.Input.isHeld(diagonalKey(true))) {
            changeAction(6, -1, true);
            pendingSideJump = true;
        } else if (unnamed.Input.isPressed(diagonalKey(false)) || unnamed.Input.isHeld(diagonalKey(false))) {
            turnAround();
            pendingSideJump = true;
            changeAction(6, -1, true);
        }
    }

    private boolean tryCrouch() {
        if (!unnamed.Input.isPressed(2) && !unnamed.Input.isHeld(2)) {
            return false;
        }
        changeAction(9, -1, true);
        return true;
    }

    /**
     * Returns true when the hero leaves the ground this tick, switching to state 6 with the
     * falling animation (ANIMATIONS[6][2]); callers then skip their own input handling.
     */
    private boolean checkFall() {
        if (!this.onGround) {
            this.inAir = true;
            setState(6);
            playAnim(unnamed.Actions.ANIMATIONS[6][2]);
            return true;
        }
        // Tile under the feet, one pixel below posY. Example: posX 5120 gives 20 px, column 1;
        // posY 8192 gives 32 px, (32 + 1) / 16 = row 2.
        int i = (this.posX >> 8) / 16;
        int i2 = ((this.posY >> 8) + 1) / 16;
        // crouching on tile 17 while pressing down drops through it
        if (this.state != 9 || unnamed.MapRenderer.tileMap.tileAt(i, i2) != 17 || !unnamed.Input.isPressed(2)) {
            return false;
        }
        this.onPlatform = false;
        // 4096 is 16 << 8, moving the hero one 16-pixel tile down so it is past the platform
        // before falling resumes.
        this.posY += 4096;
        this.inAir = true;
        setState(6);
        playAnim(unnamed.Actions.ANIMATIONS[6][2]);
        return true;
    }

    /**
     * The attack key enters state 3 and plays animation 16 directly, without going through
     * changeAction.
     */
    private boolean tryAttack() {
        if (!unnamed.Input.isPressed(16384) && !unnamed.Input.isHeld(16384)) {
            return false;
        }
        setState(3);
        playAnim(16);
        return true;
    }

    /**
     * Air jumps are allowed only while stats[37] is 0, 1 or 2.
     */
    private boolean canAirJump() {
        if (this.stats[37] == 0 || this.stats[37] == 1 || this.stats[37] == 2) {
            return true;
        }
        return false;
    }

    /**
     * On touchdown the air-jump latch is re-armed. A downward speed above 11776 (46 << 8) goes to
     * landing action 10; anything slower goes straight to idle.
     */
    private boolean checkLanding() {
        if (!this.onGround) {
            return false;
        }
        airJumpUsed = false;
        this.inAir = false;
        if (this.velY > 11776) {
            changeAction(10, -1, true);
        } else {
            changeAction(0, -1, true);
        }
        return true;
    }

    public final void checkCollisions() {
        // Walks the screen's entity list as a linked list: headActor starts it, nextLink follows
        // it, and -1 ends it.
        for (int i = game.GameState.headActor; i != -1; i = game.GameState.nextLink[i]) {
            unnamed.Actor actor = game.GameState.actors[i];
            // Only actors with property 32 take part. carrySpeed is added before the test and
            // taken back only after a resolved collision, so with no resolved collision it
            // accumulates once per such actor.
            if (actor.hasProperty(32)) {
                if (this.carrySpeed != 0) {
                    this.velX += this.carrySpeed;
                }
                if (actor != this && collideWith(actor)) {
                    resolveCollision();
                    if (this.carrySpeed != 0) {
                        this.velX -= this.carrySpeed;
                    }
                }
            }
        }
    }

    /**
     * Returns false only when a held contact is released because the boxes no longer overlap.
     * Every other path, including no overlap and unlisted types, returns true, so checkCollisions
     * calls resolveCollision for them.
     */
    public final boolean collideWith(unnamed.Actor other) {
        switch (unnamed.GameData.actorTypes[other.typeId]) {
            case 107:
            case 400: {
                // an actor already in contact is released once the rectangles stop overlapping
                if (this.contact == other && this.contact != null) {
                    this.contact.getBox(1, unnamed.Actor.boxA);
                    getBox(1, unnamed.Actor.boxB);
                    if (this.contact == other && !game.Assets.intersects(unnamed.Actor.boxA, unnamed.Actor.boxB)) {
                        this.contactSides = 0;
                        this.contact = null;
                        return false;
                    }
                    break;
                }
                // For types 107 and 400 a new contact needs an overlap on one of the sides in mask
                // 12; the side bits found are kept in contactSides.
                int sides = overlapSides(other, 15);
                if ((sides & 12) != 0) {
                    this.contactSides = sides;
                    this.contact = other;
                    return true;
                }
                break;
            }
            case 213:
            case 214: {
                if (this.contact == other && this.contact != null) {
                    this.contact.getBox(1, unnamed.Actor.boxA);
                    getBox(1, unnamed.Actor.boxB);
                    if (this.contact == other && !game.Assets.intersects(unnamed.Actor.boxA, unnamed.Actor.boxB)) {
                        this.contactSides = 0;
                        this.contact = null;
                        return false;
                    }
                    break;
                }
                // Types 213 and 214 test only side bit 2 and become the contact when it overlaps.
                int sides = overlapSides(other, 2);
                if ((sides & 2) != 0) {
                    this.contactSides = sides;
                    this.contact = other;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /** Animates without reading the keys, which open dialogs and choices hold. */
    public final boolean animate() {
        return super.update();
    }

    /**
     * Runs one tick. Base Actor update first, then level-up, pending hit reaction, frame events,
     * mana regen and the special key, then the per-state logic. Movement is applied unless the
     * scene is 2 or 23; those scenes return false before movement and before the quest-variable
     * sync at the end.
     */
    public final boolean update() {
        dead = false;
        // These are set on every call, before any state logic runs.
        unnamed.MapRenderer.dirty = true;
        unnamed.Notice.visible = false;
        if (super.update()) {
            if (this.dead && this.state != 4) {
                changeAction(4, -1, true);
                playAnim(26);
            }
            // On level-up stats[35] is zeroed and stats[0] and stats[2] are refilled from stats[1]
            // and stats[3].
            if (unnamed.Actor.checkLevelUp()) {
                setLevel(this.stats[19] + 1);
                this.stats[35] = 0;
                this.stats[0] = this.stats[1];
                this.stats[2] = this.stats[3];
            }
            // Handles a pending hit once, then clears the flag. Zero or less in stats[0] starts
            // the death animation; in the air or crouching only the hit animation changes;
            // otherwise the hero enters state 5, whose animation hitAnimSuppressed can skip.
            if (hasFlag(1074790400)) {
                if (this.stats[0] <= 0) {
                    setState(4);
                    playAnim(unnamed.Actions.ANIMATIONS[4][0]);
                } else if (this.state == 6) {
                    playAnim(unnamed.Actions.ANIMATIONS[6][9]);
                } else if (this.state == 9) {
                    playAnim(unnamed.Actions.ANIMATIONS[9][4]);
                } else {
                    setState(5);
                    if (!this.hitAnimSuppressed) {
                        playAnim(unnamed.Actions.ANIMATIONS[5][0]);
                    }
                }
                clearFlag(1074790400);
                this.hitAnimSuppressed = false;
            }
            Hero player = this;
            // Events carried by the current animation frame trigger vibration or toggle sound and
            // the debug switches.
            switch (player.frameEvent()) {
                case 8:
                    unnamed.Settings.vibrate(2, 100);
                    break;
                case 9:
                    unnamed.Settings.setSound(!unnamed.Settings.soundOn);
                    break;
                case 12:
                    unnamed.Settings.debugText = !unnamed.Settings.debugText;
                    break;
                case 13:
                    unnamed.Settings.debugBoxes = !unnamed.Settings.debugBoxes;
                    break;
                case 14:
                    unnamed.Settings.debugMode = !unnamed.Settings.debugMode;
                    break;
                case 15:
                    unnamed.Settings.reset();
                    break;
            }
            // Only in scene 4 and while alive: stats[2] gains 1 every 40 calls until it reaches
            // stats[3].
            if (game.GameState.scene == 4 && player.state != 4 && player.stats[2] < player.stats[3]) {
                int i = manaRegenTicks + 1;
                manaRegenTicks = i;
                if (i >= 40) {
                    manaRegenTicks = 0;
                    player.stats[2]++;
                }
            }
            if (player.state != 4 && unnamed.Input.isPressed(512)) {
                // The special costs a fifth of stats[3], rounded down by integer division; with
                // stats[3] = 50 it needs and spends 10. It is refused while already in state 13,
                // and the message appears only when stats[2] is too low.
                if (player.stats[2] < player.stats[3] / 5) {
                    player.showMessage(0, "魔能不足", (byte) 0);
                } else if (player.state != 13) {
                    player.changeAction(13, -1, true);
                    player.stats[2] -= player.stats[3] / 5;
                }
            }
            unnamed.Hero player2;
            switch (player.state) {
                case 0: {
                    player2 = player;
                    int idleAnim = unnamed.Actions.ANIMATIONS[0][0];
                    if (!player2.checkFall()) {
                        int dashed;
                        // A double tap on 8 or 4 starts the dash (state 16, animation 24) and
                        // blocks every other idle input this tick.
                        if (!unnamed.Input.isDoubleTapped(8) && !unnamed.Input.isDoubleTapped(4)) {
                            dashed = 0;
                        } else {
                            player2.setState(16);
                            player2.playAnim(24);
                            dashed = 1;
                        }
                        // Turn, crouch, jump and walk are only read while the idle animation
                        // itself is playing, so a dash or attack animation is never cut short from
                        // here.
                        if (dashed == 0 && !player2.tryAttack() && player2.animId == idleAnim && !player2.tryTurn() && !player2.tryCrouch()) {
                            player2.tryJump();
                            player2.tryWalk();
                        }
                    }
                    break;
                }
                case 2: {
                    player2 = player;
                    player2.stateTicks++;
                    int walkAnim = unnamed.Actions.ANIMATIONS[2][0];
                    int stopAnim = unnamed.Actions.ANIMATIONS[2][1];
                    if (!player2.checkFall() && !player2.tryAttack() && !player2.tryCrouch()) {
                        if (player2.animId == walkAnim) {
                            if (!unnamed.Input.isHeld(player2.forwardKey(true))) {
                                // Releasing forward after more than 8 walking ticks plays the stop
                                // animation; a shorter walk drops straight to idle. For example
                                // stateTicks 9 plays the stop animation, stateTicks 5 goes to
                                // idle.
                                if (player2.stateTicks > 8) {
                                    player2.stateTicks = 0;
                                    player2.playAnim(stopAnim);
                                    break;
                                }
                                player2.changeAction(0, -1, true);
                                break;
                            }
                            player2.tryJump();
                            break;
                        }
                        if (player2.animId == stopAnim) {
                            if (!player2.tryTurn()) {
                                if (player2.anim.isDone(4)) {
                                    player2.changeAction(0, -1, true);
                                }
                                break;
                            }
                            player2.changeAction(0, -1, true);
                        }
                    }
                    break;
                }
                case 3:
                    player2 = player;
                    if (!player2.checkFall()) {
                        if (player2.anim.isDone(4)) {
                            // Holding 128 when the attack animation ends loops it by replaying
                            // action 16 instead of returning to idle.
                            if (unnamed.Input.isHeld(128)) {
                                player2.anim.setAction(16);
                            } else {
                                player2.changeAction(0, -1, true);
                                player2.clearFlag(1073807360);
                            }
                        }
                        // endAttack runs every tick while in state 3 and on the ground.
                        player2.endAttack();
                    }
                    break;
                case 4:
                    // dead is raised only after the death animation has fully played.
                    if (player.animId == unnamed.Actions.ANIMATIONS[4][0] && player.anim.isDone(4)) {
                        dead = true;
                    }
                    break;
                case 5:
                    player2 = player;
                    if (player2.anim.isDone(4)) {
                        player2.changeAction(0, -1, true);
                    }
                    break;
                case 6: {
                    player2 = player;
                    int jumpAnim = unnamed.Actions.ANIMATIONS[6][0];
                    int riseAnim = unnamed.Actions.ANIMATIONS[6][1];
                    int fallAnim = unnamed.Actions.ANIMATIONS[6][2];
                    int sideJumpAnim = unnamed.Actions.ANIMATIONS[6][3];
                    int airJumpAnim = unnamed.Actions.ANIMATIONS[6][6];
                    int spinFallAnim = unnamed.Actions.ANIMATIONS[6][4];
                    int airSideJumpAnim = unnamed.Actions.ANIMATIONS[6][5];
                    int airHitAnim = unnamed.Actions.ANIMATIONS[6][9];
                    unnamed.Hero player3;
                    int handled;
                    // inAir is false right after any changeAction call, so the first tick of a
                    // jump or air jump skips this block and the animation checks below set inAir
                    // again.
                    if (player2.inAir) {
                        if (player2.checkLanding()) {
                            handled = 1;
                        } else {
                            int diving;
                            // The attack key in the air starts dive animation 19, unless it is
                            // already playing; a dive skips all air-jump and steering input this
                            // tick.
                            if (player2.animId != 19 && unnamed.Input.isPressed(16384)) {
                                player2.clearFlag(1077936128);
                                player2.playAnim(19);
                                diving = 1;
                            } else {
                                diving = 0;
                            }
                            if (diving == 0) {
                                player3 = player2;
                                // Only one air jump is allowed until landing; airJumpUsed is
                                // static, so it is shared by every Hero instance.
                                if (unnamed.Input.isPressed(1) && player3.canAirJump() && !airJumpUsed) {
                                    airJumpUsed = true;
                                    player3.changeAction(6, -1, false);
                                    player3.playAnim(unnamed.Actions.ANIMATIONS[6][6]);
                                } else if (!airJumpUsed && player3.inAir) {
                                    if (unnamed.Input.isPressed(player3.diagonalKey(true)) && player3.canAirJump()) {
                                        airJumpUsed = true;
                                        player3.changeAction(6, -1, false);
                                        player3.playAnim(unnamed.Actions.ANIMATIONS[6][5]);
                                    } else if (unnamed.Input.isPressed(player3.diagonalKey(false)) && player3.canAirJump()) {
                                        airJumpUsed = true;
                                        player3.changeAction(6, -1, false);
                                        player3.playAnim(unnamed.Actions.ANIMATIONS[6][5]);
                                        player3.turnAround();
                                    }
                                }
                                // Backward input turns the hero in the air except while
                                // ANIMATIONS[3][3] plays.
                                int i6 = unnamed.Actions.ANIMATIONS[3][3];
                                if (unnamed.Input.isPressed(player3.forwardKey(false)) && player3.animId != i6) {
                                    player3.turnAround();
                                }
                                if (unnamed.Input.isPressed(player3.forwardKey(true)) || unnamed.Input.isHeld(player3.forwardKey(true))) {
                                    // Forward input sets horizontal speed from facing shifted left
                                    // 11; a facing of 1 gives 2048, that is 8 pixels in 8-bit
                                    // fixed point.
                                    player3.velX = player3.getFacing() << 11;
                                }
                                if (player3.velY > 0) {
                                    // While falling, accelY grows by 256 per tick up to 768: 256,
                                    // 512, 768, then stays.
                                    player3.accelY = player3.accelY == 768 ? 768 : player3.accelY + 256;
                                }
                                // For the first 4 * tickScale ticks of upward motion, holding jump
                                // adds 256 of lift each tick; letting go adds half of accelY,
                                // ending the rise sooner.
                                if (player3.velY <= 0 && player3.stateTicks < 4 * unnamed.Utils.tickScale()) {
                                    if (player3.animId == unnamed.Actions.ANIMATIONS[6][1]) {
                                        if (unnamed.Input.isHeld(1)) {
                                            player3.velY -= 256;
                                        } else {
                                            player3.velY += player3.accelY >> 1;
                                        }
                                    } else if (player3.animId == unnamed.Actions.ANIMATIONS[6][3]) {
                                        if (!unnamed.Input.isHeld(player3.diagonalKey(true)) && (!unnamed.Input.isHeld(player3.forwardKey(true)) || !unnamed.Input.isHeld(1))) {
                                            player3.velY += player3.accelY >> 1;
                                        } else {
                                            player3.velY -= 256;
                                        }
                                    }
                                }
                            }
                            // Hitting a ceiling while rising zeroes vertical speed so the fall
                            // starts at once.
                            if (player2.velY <= 0 && player2.hitCeiling) {
                                player2.velY = 0;
                            }
                            handled = 0;
                        }
                    } else {
                        handled = 0;
                    }
                    if (handled == 0) {
                        // Take-off sequence: once the jump animation finishes it hands over to the
                        // side-jump animation if one is pending, otherwise to the rise animation.
                        if (player2.animId == jumpAnim && player2.anim.isDone(4)) {
                            if (pendingSideJump) {
                                pendingSideJump = false;
                                player2.playAnim(unnamed.Actions.ANIMATIONS[6][3]);
                                break;
                            }
                            player2.playAnim(riseAnim);
                            break;
                        }
                        if (player2.animId == riseAnim) {
                            if (player2.animId != unnamed.Actions.ANIMATIONS[6][0]) {
                                player2.inAir = true;
                            }
                            // The rise turns into the fall animation as soon as vertical speed is
                            // zero or downward.
                            if (player2.velY >= 0) {
                                player2.clearFlag(1077936128);
                                player2.playAnim(fallAnim);
                            }
                            break;
                        }
                        if (player2.animId != sideJumpAnim && player2.animId != airJumpAnim && player2.animId != airSideJumpAnim) {
                            // During dive 19 all motion is held at zero. When the animation ends,
                            // the fall animation plays and onLand runs.
                            if (player2.animId == 19) {
                                player2.velY = 0;
                                player2.accelY = 0;
                                player2.velX = 0;
                                player2.accelX = 0;
                                player2.endAttack();
                                if (player2.anim.isDone(4)) {
                                    player2.clearFlag(1077936128);
                                    player2.playAnim(fallAnim);
                                    player2.onLand();
                                }
                                break;
                            }
                            if (player2.animId == airHitAnim) {
                                player2.applyMovement();
                                if (player2.anim.isDone(4)) {
                                    player2.checkFall();
                                }
                                player2.checkLanding();
                            }
                            break;
                        }
                        // The side-jump, air-jump and air-side-jump animations all end up here:
                        // inAir is restored, and once falling the spin-fall animation plays with
                        // anim flag 8 set.
                        if (player2.animId != unnamed.Actions.ANIMATIONS[6][0]) {
                            player2.inAir = true;
                        }
                        if (player2.velY >= 0) {
                            player2.clearFlag(1077936128);
                            player2.anim.setFlag(8);
                            player2.playAnim(spinFallAnim);
                        }
                    }
                    break;
                }
                case 9: {
                    player2 = player;
                    int crouchAnim = unnamed.Actions.ANIMATIONS[9][0];
                    int standUpAnim = unnamed.Actions.ANIMATIONS[9][1];
                    int crouchDownAnim = unnamed.Actions.ANIMATIONS[9][2];
                    int crouchHitAnim = unnamed.Actions.ANIMATIONS[9][4];
                    int crouchAttackAnim = unnamed.Actions.ANIMATIONS[9][5];
                    if (!player2.checkFall()) {
                        if (player2.animId == crouchDownAnim) {
                            if (player2.anim.isDone(4)) {
                                player2.playAnim(crouchAnim);
                            }
                            break;
                        }
                        if (player2.animId == standUpAnim) {
                            if (player2.anim.isDone(4)) {
                                player2.changeAction(0, -1, true);
                            }
                            break;
                        }
                        // In the crouch loop, key 1 starts standing up and attack starts crouch
                        // attack 21. Input.clear() after each stops the same press from acting
                        // again next tick.
                        if (player2.animId == crouchAnim) {
                            if (unnamed.Input.isPressed(1)) {
                                player2.playAnim(unnamed.Actions.ANIMATIONS[9][1]);
                                unnamed.Input.clear();
                                break;
                            }
                            if (!unnamed.Input.isPressed(16384) && !unnamed.Input.isHeld(16384)) {
                                if (player2.animId == 20) {
                                    if (!player2.tryTurn()) {
                                        player2.tryWalk();
                                    }
                                }
                                break;
                            }
                            player2.setState(9);
                            player2.playAnim(21);
                            unnamed.Input.clear();
                            break;
                        }
                        if (player2.animId == crouchHitAnim) {
                            if (player2.anim.isDone(4)) {
                                player2.playAnim(crouchAnim);
                            }
                            break;
                        }
                        if (player2.animId == crouchAttackAnim) {
                            if (player2.anim.isDone(4)) {
                                player2.playAnim(crouchAnim);
                            }
                            // On hit frames the crouch attack spawns an effect at the hitbox
                            // corner, converted back to fixed point (<< 8), with stats[4] as
                            // damage; the break skips endAttack on those frames.
                            if (player2.isHitFrame()) {
                                player2.getBox(2, unnamed.Actor.boxA);
                                unnamed.Effects.spawn(unnamed.Actor.boxA[0] << 8, unnamed.Actor.boxA[1] << 8, player2.frameEvent(), player2.getFacing(), player2.stats[4]);
                                break;
                            }
                            player2.endAttack();
                        }
                    }
                    break;
                }
                case 10:
                    player2 = player;
                    if (player2.anim.isDone(4)) {
                        player2.tryTurn();
                        if (!player2.tryWalk()) {
                            player2.changeAction(0, -1, true);
                        }
                    }
                    break;
                case 12:
                    // Keeping invulnerableTicks at 2 each tick holds invulnerability for the whole
                    // state, since it is refreshed faster than it can run out.
                    player.invulnerableTicks = 2;
                    player2 = player;
                    if (player2.anim.isDone(4)) {
                        player2.changeAction(0, -1, true);
                    }
                    break;
                case 13:
                    player.invulnerableTicks = 2;
                    player2 = player;
                    if (!player2.checkFall()) {
                        if (player2.anim.isDone(4)) {
                            player2.changeAction(0, -1, true);
                            // Invulnerability is dropped as soon as the special animation ends.
                            player2.invulnerableTicks = 0;
                            player2.clearFlag(1073807360);
                        }
                        if (player2.isHitFrame()) {
                            player2.getBox(2, unnamed.Actor.boxA);
                            // Effects are spawned only when stats[37] is 2; for other values each
                            // hit frame just calls endAttack.
                            if (player2.stats[37] == 2) {
                                // With stats[37] equal to 2 the special does half again the base
                                // damage, e.g. 20 becomes 30; damage comes from GameState.hero,
                                // not from this instance.
                                int damage = GameState.hero.stats[4] * 3 / 2;
                                unnamed.Effects.spawn(unnamed.Actor.boxA[0] << 8, unnamed.Actor.boxA[1] << 8, player2.frameEvent(), player2.getFacing(), damage);
                                break;
                            }
                            player2.endAttack();
                        }
                    }
                    break;
                case 14: {
                    player2 = player;
                    boolean finished = player2.anim.isDone(4);
                    if (player2.animId == unnamed.Actions.ANIMATIONS[14][0] && finished) {
                        player2.changeAction(0, -1, true);
                    }
                    break;
                }
                case 16:
                    // Dash ends into idle once its animation finishes; endAttack runs on its hit
                    // frames.
                    if (player.anim.isDone(4)) {
                        player.changeAction(0, -1, true);
                        player.clearFlag(1073807360);
                    }
                    if (player.isHitFrame()) {
                        player.getBox(2, unnamed.Actor.boxA);
                        player.endAttack();
                    }
                    break;
                // Free movement in four directions at 1280, that is 5 pixels per tick. Vertical
                // and horizontal speed are zeroed first, so releasing the keys stops the hero at
                // once; right overrides left and down overrides up.
                case 17:
                    player2 = player;
                    player.tryTurn();
                    player2.velX = 0;
                    player2.velY = 0;
                    if (unnamed.Input.isHeld(1)) {
                        player2.velY = -1280;
                    }
                    if (unnamed.Input.isHeld(2)) {
                        player2.velY = 1280;
                    }
                    if (unnamed.Input.isHeld(4)) {
                        player2.velX = -1280;
                    }
                    if (unnamed.Input.isHeld(8)) {
                        player2.velX = 1280;
                    }
                    break;
            }
            if (game.GameState.scene == 2 || game.GameState.scene == 23) {
                return false;
            }
            applyMovement();
            // A locked Config forces its state after movement, overriding whatever the state
            // machine chose this tick.
            if (unnamed.Config.locked) {
                setState(unnamed.Config.lockedState);
            }
        }
        // 收集灵珠 (task 1) and vars[15] are brought in step first, as Flags.activeTasks does.
        unnamed.Item.all[1].sync();
        // While vars[15] is between 1 and 99, it is moved to 99 once the consumable 灵珠 (id 17 in
        // Inventory) reaches 10, and back to 98 when it drops below 10.
        if (unnamed.Flags.vars[15] > 0 && unnamed.Flags.vars[15] < 100) {
            Item itemKey;
            short code = 0;
            // The count used is that of the last entry with id 17, cast to short; with no such
            // entry it stays 0.
            for (int i = 0; i < unnamed.Inventory.consumables.size(); i++) {
                itemKey = (Item) unnamed.Inventory.consumables.elementAt(i);
                if (itemKey.id == 17) {
                    code = (short) itemKey.count;
                }
            }
            if (code >= 10 && unnamed.Flags.vars[15] < 99) {
                unnamed.Flags.vars[15] = 99;
            } else if (code < 10 && unnamed.Flags.vars[15] == 99) {
                unnamed.Flags.vars[15] = 98;
            }
        }
        return true;
    }

    /**
     * Draws overlays, then the underlay, then the sprite, so the sprite is on top. Positions are
     * pixel coordinates minus the view offset; nothing is drawn before an animation exists.
     */
    public final void render(Graphics graphics) {
        if (this.anim == null) {
            return;
        }
        if (this.overlays.size() > 0) {
            drawOverlays(graphics, (this.posX >> 8) - unnamed.Config.viewX, getDrawY() - unnamed.Config.viewY);
        }
        drawUnderlay(graphics);
        this.anim.setPosition((this.posX >> 8) - unnamed.Config.viewX, (this.posY >> 8) - unnamed.Config.viewY);
        this.anim.draw(graphics, this.palette);
    }

    /**
     * Always credits GameState.hero, whichever hero the call concerns, and always returns true.
     */
    public static boolean addGold(int amount) {
        GameState.hero.gold += amount;
        return true;
    }

    /**
     * Ids below equipTypes.length are equipment, counted by comparing names with every equipped
     * item; an id whose Item.create returns null counts 0. Higher ids are consumables, and the
     * count is data[2] of the stored entry.
     */
    public final int countItems(int itemId) {
        int i = 0;
        int i2 = 0;
        if (itemId >= ItemData.equipTypes.length) {
            i = 1;
            itemId -= ItemData.equipTypes.length;
        }
        // Example: with 30 equipment types, id 33 becomes consumable 3, and the key is (1 << 12) |
        // 3 = 4099, looked up as the string "4099".
        short s = (short) ((i << 12) | itemId);
        if (i == 0) {
            Item create = Item.create((short) 0, (short) itemId);
            if (create == null) {
                return i2;
            }
            String name = create.getName();
            Enumeration keys = this.equipment.keys();
            int i3 = 0;
            while (keys.hasMoreElements()) {
                if (((Item) this.equipment.get(keys.nextElement())).getName().equals(name)) {
                    i3++;
                }
            }
            return i3;
        }
        Item itemKey = (Item) this.consumables.get(new StringBuffer().append(s).append("").toString());
        if (itemKey == null) {
            return 0;
        }
        return itemKey.data[2];
    }

    /**
     * The id is turned into a key as-is with String.valueOf, without the encoding countItems
     * applies. The count drops by quantity, and the entry is removed once nothing is left; e.g. 3
     * minus 5 stores -2 and then removes it.
     */
    public final boolean removeItem(int itemId, int quantity) {
        Item itemKey = (Item) this.consumables.get(String.valueOf(itemId));
        if (itemKey == null) {
            return false;
        }
        int remaining = itemKey.data[2] - quantity;
        if (remaining > 0) {
            itemKey.data[2] = (short) remaining;
        } else {
            itemKey.data[2] = (short) remaining;
            this.consumables.remove(String.valueOf(itemId));
        }
        return true;
    }

    /**
     * Outside scene 4 every touch sends key 5, except in scene 18, which ignores touches. In scene
     * 4 the bottom strip (y 300 to 320) holds four buttons: keys 6 and 7 at the edges, the special
     * in the middle and the dash left of it.
     */
    public final void handleTouch(int touchX, int touchY) {
        if (game.GameState.scene == 4) {
            if (game.Assets.pointInRect(touchX, touchY, new short[]{(short) 0, (short) 300, (short) 25, (short) 320})) {
                this.screen.keyPressed(6);
                return;
            } else if (game.Assets.pointInRect(touchX, touchY, new short[]{(short) 210, (short) 300, (short) 240, (short) 320})) {
                this.screen.keyPressed(7);
                return;
            } else if (game.Assets.pointInRect(touchX, touchY, new short[]{(short) 120, (short) 300, (short) 158, (short) 320})) {
                // Same cost rule as the key-512 special in update: a fifth of stats[3].
                if (this.stats[2] < this.stats[3] / 5) {
                    showMessage(0, "魔能不足", (byte) 0);
                } else if (this.state != 13) {
                    changeAction(13, -1, true);
                    this.stats[2] -= this.stats[3] / 5;
                }
                return;
            } else if (game.Assets.pointInRect(touchX, touchY, new short[]{(short) 80, (short) 300, (short) 118, (short) 320})) {
                // The state change goes to GameState.hero while the animation is played on this
                // instance.
                game.GameState.hero.setState(16);
                playAnim(24);
                return;
            }
            // Converts the touch from screen to world coordinates to compare it with the hero's
            // box. boxA is read as left, top, right, bottom, and i, i2 are its centre.
            touchX += unnamed.Config.viewX;
            touchY += unnamed.Config.viewY;
            getBox(1, unnamed.Actor.boxA);
            int i = (unnamed.Actor.boxA[0] + unnamed.Actor.boxA[2]) / 2;
            int i2 = (unnamed.Actor.boxA[1] + unnamed.Actor.boxA[3]) / 2;
            if (game.Assets.pointInRect(touchX, touchY, unnamed.Actor.boxA)) {
                this.screen.keyPressed(5);
            } else if (touchY > unnamed.Actor.boxA[1] && touchY < unnamed.Actor.boxA[3] && touchX > 20) {
                this.screen.keyPressed(touchX > i ? 4 : 3);
            } else if (touchX > unnamed.Actor.boxA[0] - 10 && touchX < unnamed.Actor.boxA[2] + 10 && touchX > 20) {
                this.screen.keyPressed(touchY < i2 ? 50 : 56);
            } else if (touchX <= i || touchX <= 20 || touchY >= i2) {
                if (touchX < i && touchX > 20 && touchY < i2) {
                    this.screen.keyPressed(49);
                }
            } else {
                this.screen.keyPressed(51);
            }
        } else if (game.GameState.scene != 18) {
            this.screen.keyPressed(5);
        }
    }

    /**
     * Rotates the two-slot buffer. The older sprite is reused to take the current action, flip,
     * position and frame, and becomes slot 1, while the previous newest shifts to slot 0. init()
     * must have filled both slots first.
     */
    public final void updateAfterImage() {
        this.swapSprite = afterImages[0];
        afterImages[0] = afterImages[1];
        this.swapSprite.setAction(this.animId);
        this.swapSprite.flipped = this.anim.flipped;
        this.swapSprite.setPosition(this.posX >> 8, this.posY >> 8);
        this.swapSprite.setFrame(this.anim.getFrame());
        afterImages[1] = this.swapSprite;
    }
}
