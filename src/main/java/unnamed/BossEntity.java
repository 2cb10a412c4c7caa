package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameScreen;
import game.GameUtils;

public final class BossEntity extends Actor {
   public static boolean paused;
   private int spawnX = 0;
   private int spawnY = 0;
   private boolean isElite;
   private int level = 0;
   private int deathTimer = 0;

   /**
    * Every stat is zeroed on each update before super.update. Values computed in think therefore
    * only last within that think call.
    */
   public final void update() {
      if (this.hasProperty(8)) {
         this.initBody();
         this.initStats();
         this.miscFlags |= 16777217;
      }

      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = 0;
      }

      super.update();
   }

   /**
    * Always reports the event as unhandled to the caller, whatever the base class did.
    */
   public final boolean handleEvent(int event) {
      super.handleEvent(event);
      return false;
   }

   public final boolean think() {
      if (!super.think()) {
         return false;
      } else if (paused) {
         return false;
      } else {
         short behavior = Resources.behaviors[this.typeId];
         switch(behavior) {
         case 4:
            if (this.isOffScreen(10, 20)) {
               this.setActive(false);
            }
            break;
         case 100:
            if (this.hasFlag(1074266112)) {
               this.params[0] = this.readParam(16399);
               this.params[1] = this.readParam(16400);
               this.params[2] = this.readParam(16401);
               this.params[3] = this.readParam(16402);
               this.params[4] = this.readParam(16403);
               this.params[5] = this.readParam(16404);
               this.isElite = this.readParam(16406) == 1;

               for(int i = 0; i < 6; ++i) {
                  // i + 8 + 15 | 0x4000 gives 16407 to 16412, the parameter ids that follow the
                  // curve-independent ones.
                  this.params[i + 6] = this.readParam(i + 8 + 15 | 0x4000);
               }

               short curve = this.readParam(16413);
               // params[6] is the level. It drives the stat curves and the experience granted on
               // death.
               int lv = this.params[6];
               this.level = lv;
               // Stats are cubic polynomials of the level
               this.stats[0] = this.stats[1] = (short)(StatCurves.coefficients[curve][0][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][0][1] * lv * lv / 100 + StatCurves.coefficients[curve][0][2] * lv / 100 + StatCurves.coefficients[curve][0][3] / 100);
               this.stats[4] = (short)(StatCurves.coefficients[curve][4][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][4][1] * lv * lv / 100 + StatCurves.coefficients[curve][4][2] * lv / 100 + StatCurves.coefficients[curve][4][3] / 100);
               this.stats[5] = (short)(StatCurves.coefficients[curve][5][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][5][1] * lv * lv / 100 + StatCurves.coefficients[curve][5][2] * lv / 100 + StatCurves.coefficients[curve][5][3] / 100);
               this.clearFlag(1074266112);
               this.settle();
               if (this.isElite) {
                  super.handleEvent(9);
                  this.setAnim(24);
               } else {
                  super.handleEvent(0);
                  this.setAnim(4);
               }

               this.spawnX = this.posX;
               this.spawnY = this.posY;
            } else {
               this.getBox(1, Actor.boxA);
               GameScreen.player.getBox(1, Actor.boxB);
               if (GameUtils.rectsIntersect(Actor.boxA, Actor.boxB)) {
                  GameScreen.player.onHit(this.stats[4]);
               }

               // Hit reaction order: death first, then a stagger if the player's stats[37] is 2
               // and a type-4 attack landed, otherwise turn to face an attacker behind.
               if (this.hasFlag(1074790400)) {
                  if (this.stats[0] <= 0) {
                     GameScreen.player.addExperience(this.level);
                     super.handleEvent(4);
                     this.setAnim(21);
                  } else if (GameScreen.player.stats[37] == 2 && ChaserEntity.attackHit) {
                     ChaserEntity.attackHit = false;
                     super.handleEvent(5);
                     this.setAnim(1);
                  } else if (!this.isFacing(GameScreen.player)) {
                     this.faceTowards(GameScreen.player);
                     super.handleEvent(3);
                     this.setAnim(8);
                  }

                  this.clearFlag(1074790400);
                  this.anim.clearFlag(4);
               }

               this.updatePhysics(48, false);
               this.updatePosition();
               this.checkTerrain(Actor.boxA, this.getFacing());
               if (this.hitWall) {
                  this.turnAround();
                  super.handleEvent(0);
                  this.setAnim(4);
               }

               switch(this.state) {
               case 0:
                  // 45056 and 56320 are 176 and 220 pixels. The idle boss starts patrolling once
                  // the player is within that range.
                  if (Math.abs(this.posX - GameScreen.player.posX) <= 45056 && Math.abs(this.posY - GameScreen.player.posY) <= 56320) {
                     super.handleEvent(10);
                     this.setAnim(6);
                  }
                  break;
               case 3:
                  if (this.anim.isFlagSet(4)) {
                     if (GameUtils.randomRange(0, 1) == 0) {
                        this.faceTowards(GameScreen.player);
                        this.setAnim(8);
                     } else {
                        this.turnAround();
                        super.handleEvent(10);
                        this.setAnim(6);
                     }
                  }

                  // When the fire frame has an effect, the boss fires a projectile carrying
                  // stats[4] and skips melee on that tick.
                  if (this.isFireFrame() && this.fireEffectId() != 0) {
                     this.getBox(2, Actor.boxA);
                     Effects.spawn(Actor.boxA[0] << 8, Actor.boxA[1] << 8, this.fireEffectId(), this.getFacing(), this.stats[4]);
                     break;
                  }

                  this.meleeHit();
                  break;
               case 4:
                  if (!this.hasFlag(1075838976)) {
                     this.setFlag(1075838976);
                  }

                  if (this.anim.isFlagSet(4)) {
                     this.setActive(false);
                  }
                  break;
               case 5:
                  if (this.anim.isFlagSet(4) && this.animId == 1) {
                     this.setAnim(18);
                     break;
                  }

                  if (this.anim.isFlagSet(4) && this.animId == 18) {
                     super.handleEvent(10);
                     this.setAnim(6);
                  }
                  break;
               case 9:
                  if (this.anim.isFlagSet(4)) {
                     super.handleEvent(0);
                     this.setAnim(4);
                  }
                  break;
               case 10:
                  // Attack range on x is params[1] pixels. The player must also be within 20
                  // pixels vertically (5120).
                  if (this.isFacing(GameScreen.player) && Math.abs(this.posX - GameScreen.player.posX) <= this.params[1] << 8 && Math.abs(this.posY - GameScreen.player.posY) <= 5120) {
                     super.handleEvent(3);
                     this.setAnim(8);
                  } else {
                     // After a vertical move such as falling, the patrol anchor resets to the
                     // current spot.
                     if (this.spawnY != this.posY) {
                        this.spawnX = this.posX;
                        this.spawnY = this.posY;
                     }

                     // Patrol: turn back after walking params[0] pixels from the anchor
                     if ((this.posX - this.spawnX >= this.params[0] << 8 && this.getFacing() == 1 || this.posX - this.spawnX <= -(this.params[0] << 8) && this.getFacing() == -1) && Math.abs(this.posY - GameScreen.player.posY) <= 5120) {
                        this.turnAround();
                     }
                  }
                  break;
               case 495:
                  // After 200 ticks in this state the boss respawns at its anchor and re-raises
                  // the init flag, which reruns the stat setup.
                  ++this.deathTimer;
                  if (this.deathTimer >= 200) {
                     super.handleEvent(9);
                     this.setAnim(24);
                     this.posX = this.spawnX;
                     this.posY = this.spawnY;
                     this.setFlag(1074266112);
                  }
                  break;
               default:
               }
            }
            break;
         default:
         }

         this.dirty = false;
         return true;
      }
   }

   /**
    * The carry speed is added for every qualifying neighbour, so with several neighbours it
    * stacks. The subtracting branch cannot run because other != this already holds.
    */
   public final void separateFromOthers() {
      for(int i = GameScreen.headIndex; i != -1; i = GameScreen.nextIndex[i]) {
         Actor other = GameScreen.entities[i];
         if (other != this && other.hasProperty(32)) {
            if (this.carrySpeed != 0) {
               this.velX += this.carrySpeed;
            }

            if (other != this) {
               this.resolveOverlap();
            } else if (this.carrySpeed != 0) {
               this.velX -= this.carrySpeed;
            }
         }
      }
   }

   public final boolean canCollideWith(Actor other) {
      return true;
   }

   public final void render(Graphics graphics) {
      super.render(graphics);
   }
}
