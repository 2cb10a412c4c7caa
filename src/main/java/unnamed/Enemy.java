/*
 * Runs the per-tick behaviour for a family of non-player actors. think() picks a branch from this
 * actor's behaviour code in GameData.actorTypes: camera zones, gold drops, timed effect emitters,
 * falling hazards, gates, projectiles and short-lived effects. Positions and velocities are
 * fixed-point with 8 fractional bits, so shifting right by 8 gives pixels. Most branches work the
 * same way: while init flag 1074266112 is set they read record fields through readParam and clear
 * the flag, then act on later ticks. The static fields are shared by every instance and by Pet,
 * which reads and clears attackHit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameState;
import game.Assets;

public final class Enemy extends Actor {
   public static boolean[] eventFlags = new boolean[50];
   /**
    * Fixed-point velocity pairs; behaviour 126 takes its per-tick step from the first two values
    * of row 0.
    */
   private static int[][] offsets;
   /**
    * Per-tick fixed-point step for behaviour 121, rolled once at init as 10 to 20 pixels shifted
    * left by 8.
    */
   private int speed = 0;
   /**
    * Ticks spent in chasePlayer's moving branch; reset at init, and a projectile with no damage
    * (stats[4] <= 0) is removed once this reaches 50.
    */
   private int idleTicks = 0;
   public static boolean attackHit;
   /**
    * globalId of the zone that last locked the camera; -1 means none has yet, so the first zone to
    * run locks the camera whatever the player's position.
    */
   public static int lastZone;
   public static boolean wasRetreating;
   private int phase = 0;
   /**
    * Ticks since init for behaviour 108; when it equals frameLimit (record field 15) the emitter
    * switches to state 1.
    */
   private int frameCounter = 0;
   private int frameLimit = 0;

   static {
      offsets = new int[][]{{-1280, 2048, 0, 2560, 1280, 2048}, {-1792, 1792, -662, 2472, 662, 2472, 1792, 1792}, {-2048, 1280, -1280, 2048, 0, 2560, 1280, 2048, 2048, 1280}};
      attackHit = false;
      lastZone = -1;
      wasRetreating = false;
   }

   /**
    * When property 8 is present, the body is set up and bits 0 and 24 of miscFlags (16777217) are
    * set before the base update runs.
    */
   public final boolean update() {
      if (this.hasProperty(8)) {
         this.initBody();
         this.miscFlags |= 16777217;
      }

      return super.update();
   }

   /**
    * Returns false without acting when the base think declines the tick; otherwise it dispatches
    * on the behaviour code and returns true, also for codes with no branch.
    */
   public final boolean think() {
      if (!super.think()) {
         return false;
      } else {
         short behavior = GameData.actorTypes[this.typeId];
         switch(behavior) {
         case 2:
            this.updateIdle();
            break;
         case 3:
            {
               if (this.hasFlag(1074266112)) {
                  // readParam 16399 to 16402 fetch record fields 15 to 18 (0x4000 plus the field
                  // number): the zone's left column, top row, width and height in screen cells of
                  // 240 by 320 pixels.
                  this.params[0] = this.readParam(16399);
                  this.params[1] = this.readParam(16400);
                  this.params[2] = this.readParam(16401);
                  this.params[3] = this.readParam(16402);
                  this.clearFlag(1074266112);
               }

               // Predicts the player's next pixel position: + binds tighter than >>, so this is
               // (posX + velX) >> 8.
               int playerX = GameState.hero.posX + GameState.hero.velX >> 8;
               int playerY = GameState.hero.posY + GameState.hero.velY >> 8;
               // Inclusive pixel range of the zone, e.g. params[0] = 2 and params[2] = 1 give x
               // from 480 to 719.
               boolean insideX = playerX >= this.params[0] * 240 && playerX <= (this.params[0] + this.params[2]) * 240 - 1;
               boolean insideY = playerY >= this.params[1] * 320 && playerY <= (this.params[1] + this.params[3]) * 320 - 1;
               // Lock the camera to this zone once the player is inside it
               if (lastZone == -1 || insideX && insideY) {
                  Config.clamped = true;
                  Config.bounds[0] = (short)(this.params[0] * 240);
                  Config.bounds[1] = (short)(this.params[1] * 320);
                  // Right and bottom edges lie one pixel past the inclusive insideX and insideY
                  // ranges.
                  Config.bounds[2] = (short)(Config.bounds[0] + this.params[2] * 240);
                  Config.bounds[3] = (short)(Config.bounds[1] + this.params[3] * 320);
                  Config.update(false);
                  // Fades only when a different zone takes over, so a zone the player stays in
                  // re-clamps every tick without fading.
                  if (lastZone != this.globalId) {
                     GameState.fadeOut = 2;
                  }

                  lastZone = this.globalId;
               }
               break;
            }
         case 4:
            this.chasePlayer();
            break;
         case 8:
            if (this.hasFlag(1074266112)) {
               this.clearFlag(1074266112);
               this.setState(0);
               this.params[0] = this.readParam(16399);
            } else {
               Hero player = GameState.hero;
               // Gold drop: moves under the base physics and loses all velocity and acceleration
               // once grounded, so it does not slide.
               this.updatePosition();
               if (this.onGround) {
                  this.accelY = 0;
                  this.velY = 0;
                  this.accelX = 0;
                  this.velX = 0;
               }

               // Picked up by the player
               if (this.tryContact(player)) {
                  // Shows the amount picked up, e.g. params[0] = 50 gives the text 金钱+50, then
                  // credits that much gold.
                  GameState.hero.showMessage(0, new StringBuffer().append("金钱+").append(this.params[0]).toString(), (byte)1);
                  Hero.addGold(this.params[0]);
                  this.setActive(false);
                  this.setFlag(-2147483520);
               } else if (this.globalId < 0 && this.lifeTicks++ > 300 && !this.hasFlag(-2147483520)) {
                  this.setActive(false);
               }
            }
            break;
         case 108:
            if (this.hasFlag(1074266112)) {
               // A limit of 0 fires on this same tick, because the comparison below runs before
               // the counter is incremented.
               this.frameLimit = this.readParam(16399);
               this.frameCounter = 0;
               this.setState(0);
               this.clearFlag(1074266112);
            }

            // The counter rises every tick, so this equality and the switch to state 1 happen once
            // per init.
            if (this.frameCounter == this.frameLimit) {
               this.setState(1);
               this.playAnim(0);
            }

            ++this.frameCounter;
            // In state 1, each hit frame of the animation spawns that frame's effect at the
            // actor's position, using its facing.
            if (this.state == 1 && this.isHitFrame()) {
               int effect = this.frameEvent();
               Effects.spawn(this.posX, this.posY, effect, this.getFacing(), 0);
            }
            break;
         case 121:
            if (this.hasFlag(1074266112)) {
               this.clearFlag(1074266112);
               this.playAnim(0);
               this.speed = Assets.random(10, 20);
               this.speed <<= 8;
            }

            // Falls diagonally at the same x and y speed: facing 1 moves left, any other facing
            // moves right, always downward.
            if (this.getFacing() == 1) {
               this.posX -= this.speed;
               this.posY += this.speed;
            } else {
               this.posX += this.speed;
               this.posY += this.speed;
            }

            // Removed once 200 pixels past the screen; while animation 0 plays, it damages the
            // hero on every tick the body boxes overlap.
            if (this.isOffScreen(200, 200)) {
               this.setActive(false);
            } else if (this.animId == 0) {
               this.getBox(1, Actor.boxA);
               GameState.hero.getBox(1, Actor.boxB);
               if (Assets.intersects(Actor.boxA, Actor.boxB)) {
                  GameState.hero.onHit(this.stats[4]);
               }
            }
            break;
         case 126:
            if (this.hasFlag(1074266112)) {
               this.clearFlag(1074266112);
            }

            // Same contact rule as behaviour 121, but with a fixed step of -1280, 2048, i.e. 5
            // pixels left and 8 down per tick.
            this.velX = offsets[0][0];
            this.velY = offsets[0][1];
            this.posX += this.velX;
            this.posY += this.velY;
            if (this.isOffScreen(200, 200)) {
               this.setActive(false);
            } else if (this.animId == 0) {
               this.getBox(1, Actor.boxA);
               GameState.hero.getBox(1, Actor.boxB);
               if (Assets.intersects(Actor.boxA, Actor.boxB)) {
                  GameState.hero.onHit(this.stats[4]);
               }
            }
            break;
         case 9:
            // A gate: the hero touching it asks GameState to travel to the gate's map, gate
            // number in record field 15.
            this.getBox(1, Actor.boxA);
            GameState.hero.getBox(1, Actor.boxB);
            // While travelRequested is set, touching any gate does nothing, so the first gate
            // touched keeps gateIndex.
            if (!Enemy.travelRequested && Assets.intersects(Actor.boxA, Actor.boxB)) {
               Enemy.gateIndex = this.readParam(16399);
               Enemy.opened[Enemy.gateIndex] = true;
               Enemy.travelRequested = true;
            }
            break;
         case 1000:
            {
               if (this.hasFlag(1074266112)) {
                  this.clearFlag(1074266112);
               }

               // Transient effect: removed when the animation reports done through flag 4.
               if (this.anim.isDone(4)) {
                  this.setActive(false);
               }
               break;
            }
         default:
         }

         return true;
      }
   }

   /**
    * Projectile movement and hits. State 1 is the impact phase, during which it keeps touching
    * damageable actors until its animation ends. In any other state it flies and tests for
    * targets, but only while within 240 pixels horizontally and 320 vertically of the hero (61440
    * and 81920 in fixed point); beyond that it is removed at once.
    */
   private void chasePlayer() {
      if (this.hasFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.setState(0);
         this.idleTicks = 0;
      } else if (this.state == 1) {
         // Impact phase: tryContact runs on each living, non-invulnerable actor whose type has bit
         // 1 and which carries flag -2147483640.
         for(int i = GameState.headActor; i != -1; i = GameState.nextLink[i]) {
            Actor target = GameState.actors[i];
            if ((GameData.typeFlags[target.typeId] & 1) != 0 && target.stats[0] > 0 && target.invulnerableTicks <= 0 && target.hasFlag(-2147483640)) {
               this.tryContact(target);
            }
         }

         if (this.anim.isDone(4)) {
            this.setActive(false);
         }
      } else if (Math.abs(this.posX - GameState.hero.posX) < 61440 && Math.abs(this.posY - GameState.hero.posY) < 81920) {
         if (this.moveType == 1) {
            // Aim at the centre of the player's body box
            GameState.hero.getBox(1, Actor.boxA);
            int centerX = (Actor.boxA[0] + Actor.boxA[2]) / 2 << 8;
            int centerY = (Actor.boxA[1] + Actor.boxA[3]) / 2 << 8;
            this.getBox(2, Actor.boxA);
            // Aims only once, while velX is still 0 and the attack box (box 2) is non-empty. The
            // angle is measured from that box's first corner, not its centre, with step sizes 30
            // for x and 27 for y, scaled to fixed point.
            if (Actor.boxA[0] != Actor.boxA[2] && Actor.boxA[1] != Actor.boxA[3] && this.velX == 0) {
               int angle = Assets.angle(centerX - (Actor.boxA[0] << 8), centerY - (Actor.boxA[1] << 8));
               this.velX = Assets.cosStep(30, angle) << 8;
               this.velY = Assets.sinStep(27, angle) << 8;
            }
         }

         // Position moves by the old velocity before acceleration is added, so an acceleration
         // shows one tick later.
         this.posX += this.velX;
         this.posY += this.velY;
         this.velX += this.accelX;
         this.velY += this.accelY;
         this.clampToWorld();
         this.getBox(1, Actor.boxA);
         this.checkTerrain(Actor.boxA, this.getFacing());
         // With stopOnLand, landing while still moving vertically switches to the hit animation
         // and state 1.
         if (this.stopOnLand && this.velY != 0 && this.onGround) {
            this.playAnim(this.hitAnim);
            this.setState(1);
         }

         // Move types 3, 4 and 5 test the attack box against other actors. Type-9 actors in
         // animation 0 get flag 1074790400, the flag Pet handles as having been hit, and the scan
         // continues past them.
         if (this.moveType == 4 || this.moveType == 5 || this.moveType == 3) {
            this.getBox(2, Actor.boxA);

            for(int i = GameState.headActor; i != -1; i = GameState.nextLink[i]) {
               Actor target = GameState.actors[i];
               if (GameData.actorTypes[target.typeId] == 9 && target.animId == 0 && this.hits(target)) {
                  target.setFlag(1074790400);
               }

               // The first damageable target touched takes the hit, and the projectile enters
               // state 1 and returns. At most one target is hit per tick, and that tick's despawn
               // checks are skipped.
               if ((GameData.typeFlags[target.typeId] & 1) != 0 && target.stats[0] > 0 && target.invulnerableTicks <= 0 && target.hasFlag(-2147483640) && this.hits(target)) {
                  if (this.moveType == 4) {
                     // Only move type 4 sets attackHit. Pet reads it and clears it to pick
                     // its stagger reaction.
                     attackHit = true;
                  }

                  this.setFlag(1073807360);
                  target.setFlag(1082130432);
                  target.receiveHit(this);
                  target.getBox(1, Actor.boxA);
                  this.playAnim(this.hitAnim);
                  this.setState(1);
                  return;
               }
            }
         }

         // meleeHit runs for damaging projectiles whose move type is none of 0, 1, 3, 4 or 5. Move
         // types 0, 1 and 5 with positive damage instead test the attack box against the hero, so
         // type 5 can hit both other actors and the hero.
         if (this.moveType != 0 && this.moveType != 1 && this.moveType != 5 || this.stats[4] <= 0) {
            if (this.stats[4] > 0 && this.moveType != 4 && this.moveType != 5 && this.moveType != 3) {
               this.meleeHit();
            }
         } else {
            this.getBox(2, Actor.boxA);
            // An empty attack box returns early and skips this tick's despawn checks.
            if (Actor.boxA[0] == Actor.boxA[2] || Actor.boxA[1] == Actor.boxA[3]) {
               return;
            }

            if (this.hits(GameState.hero)) {
               GameState.hero.onHit(this.stats[4]);
               GameState.hero.getBox(1, Actor.boxA);
               this.playAnim(this.hitAnim);
               this.setState(1);
            }
         }

         // Checked in order: a finished animation removes it unless persistent; then being more
         // than 50 pixels off screen; then 50 ticks of life for a projectile with no damage.
         if (this.anim.isDone(4) && !this.persistent) {
            this.setActive(false);
         } else if (this.isOffScreen(50, 50)) {
            this.setActive(false);
         } else {
            ++this.idleTicks;
            if (this.stats[4] <= 0 && this.idleTicks >= 50) {
               this.setActive(false);
            }
         }
      } else {
         this.setActive(false);
      }
   }

   public final void render(Graphics graphics) {
      super.render(graphics);
   }
}
