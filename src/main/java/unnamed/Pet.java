/*
 * Drives a patrolling creature through a state machine in think(), keyed by behaviour 100 in
 * GameData.actorTypes; behaviour 4 only removes off-screen actors. While the init flag is set it
 * loads its record fields, derives stats from level curves in StatCurves and picks a starting
 * state. On later ticks it deals contact damage to the hero, reacts to hits signalled by flag
 * 1074790400, moves, then advances states 0, 3, 4, 5, 9, 10 and 495. The static frozen stops every
 * instance at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameState;
import game.Assets;

public final class Pet extends Actor {
   /**
    * When true, think() returns false for every Pet before any behaviour runs.
    */
   public static boolean frozen;
   /**
    * Patrol anchor in fixed point; set at init and reset whenever y changes, so the patrol range
    * follows the actor onto a new floor.
    */
   private int spawnX = 0;
   private int spawnY = 0;
   private boolean isElite;
   /**
    * Copy of params[6], used for the stat curves and as the experience awarded on death.
    */
   private int level = 0;
   /**
    * Ticks spent in state 495; at 200 the actor respawns at its anchor.
    */
   private int deathTimer = 0;

   public final boolean update() {
      // When property 8 is present, body and stats are set up before the base update.
      if (this.hasProperty(8)) {
         this.initBody();
         this.initStats();
         this.miscFlags |= 16777217;
      }

      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = 0;
      }

      return super.update();
   }

   /**
    * Always returns false after delegating; this class's own code calls super.setState directly.
    */
   public final boolean setState(int event) {
      super.setState(event);
      return false;
   }

   public final boolean think() {
      if (!super.think()) {
         return false;
      } else if (frozen) {
         return false;
      } else {
         short behavior = GameData.actorTypes[this.typeId];
         switch(behavior) {
         case 4:
            if (this.isOffScreen(10, 20)) {
               this.setActive(false);
            }
            break;
         case 100:
            if (this.hasFlag(1074266112)) {
               // Fields 15 to 20 (readParam 16399 to 16404) fill params[0] to params[5]; params[0]
               // is the patrol distance and params[1] the attack reach, both in pixels.
               this.params[0] = this.readParam(16399);
               this.params[1] = this.readParam(16400);
               this.params[2] = this.readParam(16401);
               this.params[3] = this.readParam(16402);
               this.params[4] = this.readParam(16403);
               this.params[5] = this.readParam(16404);
               this.isElite = this.readParam(16406) == 1;

               for(int i = 0; i < 6; ++i) {
                  // Reads fields 23 to 28 (i + 8 + 15 with the 0x4000 flag); e.g. i = 0 reads
                  // 16407. params[6] is the level.
                  this.params[i + 6] = this.readParam(i + 8 + 15 | 0x4000);
               }

               // StatCurves row chosen by field 29 (16413).
               short curve = this.readParam(16413);
               int lv = this.params[6];
               this.level = lv;
               // Stats are cubic polynomials of the level
               this.stats[0] = this.stats[1] = (short)(StatCurves.coefficients[curve][0][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][0][1] * lv * lv / 100 + StatCurves.coefficients[curve][0][2] * lv / 100 + StatCurves.coefficients[curve][0][3] / 100);
               this.stats[4] = (short)(StatCurves.coefficients[curve][4][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][4][1] * lv * lv / 100 + StatCurves.coefficients[curve][4][2] * lv / 100 + StatCurves.coefficients[curve][4][3] / 100);
               this.stats[5] = (short)(StatCurves.coefficients[curve][5][0] * lv * lv * lv / 100 + StatCurves.coefficients[curve][5][1] * lv * lv / 100 + StatCurves.coefficients[curve][5][2] * lv / 100 + StatCurves.coefficients[curve][5][3] / 100);
               this.clearFlag(1074266112);
               this.settle();
               // Elite records start in state 9 with animation 24, which returns to state 0 when
               // done; others start in state 0 directly.
               if (this.isElite) {
                  super.setState(9);
                  this.playAnim(24);
               } else {
                  super.setState(0);
                  this.playAnim(4);
               }

               this.spawnX = this.posX;
               this.spawnY = this.posY;
            } else {
               this.getBox(1, Actor.boxA);
               GameState.hero.getBox(1, Actor.boxB);
               // Contact damage of stats[4] on every tick the body boxes overlap.
               if (Assets.intersects(Actor.boxA, Actor.boxB)) {
                  GameState.hero.onHit(this.stats[4]);
               }

               if (this.hasFlag(1074790400)) {
                  // Hit handling, first match wins. Death awards experience equal to level. If the
                  // hero's stats[37] is 2 and an Enemy move-type-4 projectile set attackHit, that
                  // shared flag is consumed for state 5. Otherwise a hit while not facing the hero
                  // turns the actor toward it and starts state 3.
                  if (this.stats[0] <= 0) {
                     GameState.hero.addExperience(this.level);
                     super.setState(4);
                     this.playAnim(21);
                  } else if (GameState.hero.stats[37] == 2 && Enemy.attackHit) {
                     Enemy.attackHit = false;
                     super.setState(5);
                     this.playAnim(1);
                  } else if (!this.isFacing(GameState.hero)) {
                     this.faceTowards(GameState.hero);
                     super.setState(3);
                     this.playAnim(8);
                  }

                  this.clearFlag(1074790400);
                  this.anim.clearFlag(4);
               }

               this.updatePhysics(48, false);
               this.updatePosition();
               this.checkTerrain(Actor.boxA, this.getFacing());
               // Running into a wall reverses direction and drops back to state 0.
               if (this.hitWall) {
                  this.turnAround();
                  super.setState(0);
                  this.playAnim(4);
               }

               switch(this.state) {
               case 0:
                  // Enters state 10 when the hero is within 176 pixels horizontally and 220
                  // vertically (45056 and 56320 in fixed point).
                  if (Math.abs(this.posX - GameState.hero.posX) <= 45056 && Math.abs(this.posY - GameState.hero.posY) <= 56320) {
                     super.setState(10);
                     this.playAnim(6);
                  }
                  break;
               case 3:
                  if (this.anim.isDone(4)) {
                     // When the state 3 animation ends, a coin flip either faces the hero and
                     // plays it again, or turns around and goes to state 10.
                     if (Assets.random(0, 1) == 0) {
                        this.faceTowards(GameState.hero);
                        this.playAnim(8);
                     } else {
                        this.turnAround();
                        super.setState(10);
                        this.playAnim(6);
                     }
                  }

                  // On a hit frame with a nonzero frame event, spawns that effect at the attack
                  // box's top-left corner, carrying stats[4]; on any other tick meleeHit runs
                  // instead.
                  if (this.isHitFrame() && this.frameEvent() != 0) {
                     this.getBox(2, Actor.boxA);
                     Effects.spawn(Actor.boxA[0] << 8, Actor.boxA[1] << 8, this.frameEvent(), this.getFacing(), this.stats[4]);
                     break;
                  }

                  this.meleeHit();
                  break;
               case 4:
                  // Flag 1075838976 is set on the first tick in this state; the actor is removed
                  // when the animation finishes.
                  if (!this.hasFlag(1075838976)) {
                     this.setFlag(1075838976);
                  }

                  if (this.anim.isDone(4)) {
                     this.setActive(false);
                  }
                  break;
               case 5:
                  // Plays animation 1, then animation 18, then returns to state 10.
                  if (this.anim.isDone(4) && this.animId == 1) {
                     this.playAnim(18);
                     break;
                  }

                  if (this.anim.isDone(4) && this.animId == 18) {
                     super.setState(10);
                     this.playAnim(6);
                  }
                  break;
               case 9:
                  if (this.anim.isDone(4)) {
                     super.setState(0);
                     this.playAnim(4);
                  }
                  break;
               case 10:
                  // Switches to state 3 when facing the hero, within params[1] pixels horizontally
                  // and 20 pixels (5120) vertically.
                  if (this.isFacing(GameState.hero) && Math.abs(this.posX - GameState.hero.posX) <= this.params[1] << 8 && Math.abs(this.posY - GameState.hero.posY) <= 5120) {
                     super.setState(3);
                     this.playAnim(8);
                  } else {
                     if (this.spawnY != this.posY) {
                        this.spawnX = this.posX;
                        this.spawnY = this.posY;
                     }

                     // Patrol: turn back after walking params[0] pixels from the anchor
                     if ((this.posX - this.spawnX >= this.params[0] << 8 && this.getFacing() == 1 || this.posX - this.spawnX <= -(this.params[0] << 8) && this.getFacing() == -1) && Math.abs(this.posY - GameState.hero.posY) <= 5120) {
                        this.turnAround();
                     }
                  }
                  break;
               case 495:
                  ++this.deathTimer;
                  // After 200 ticks it moves back to its anchor in state 9 and sets the init flag,
                  // so the next tick reloads its record and recomputes stats.
                  if (this.deathTimer >= 200) {
                     this.deathTimer = 0;
                     super.setState(9);
                     this.playAnim(24);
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
    * For each other actor with property 32, adds a nonzero carrySpeed to velX and then calls
    * resolveOverlap.
    */
   public final void separateFromOthers() {
      for(int i = GameState.headActor; i != -1; i = GameState.nextLink[i]) {
         Actor other = GameState.actors[i];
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

   /**
    * Accepts collision with any actor.
    */
   public final boolean canCollideWith(Actor other) {
      return true;
   }

   public final void render(Graphics graphics) {
      super.render(graphics);
   }
}
