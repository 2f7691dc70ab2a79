/*
 * Runs non-hero actors one tick at a time. think dispatches on kind to a behavior method. Most
 * behaviors read their setup values with readParam on the first call, inside a block guarded by a
 * flag they then clear. On later calls they move through numbered phases and steps. The behaviors
 * share the scratch rectangles rectA and rectB, filling them with computeBounds or readActorBounds
 * just before each overlap test, so their contents hold only until the next fill. Many behaviors
 * change fields of the single hero in GameCanvas.hero, and paint draws either the current frame
 * or, for kind 14, a chain of segments.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Per-actor state lives in the inherited params array, and its slots mean different things for
 * each kind. In every kind that calls attackTarget, params[2] is the reach that attackTarget
 * passes to canReach.
 */
public final class MonsterSprite extends Actor {
   /**
    * After the inherited update, bit 2 releases the target and ORs CONTROL into flags, so other
    * flag bits are kept.
    */
   public final void updateState() {
      super.updateState();
      if (this.testBit(2)) {
         this.releaseTarget();
         this.flags |= CONTROL;
      }

   }

   /**
    * Damage is taken only while invulnerableTicks is zero or less and vitals[0] is above zero. The
    * subtraction is not clamped, so 3 minus 5 leaves -2, which the behaviors test with <= 0.
    * Returns false, with nothing changed, when the hit is refused.
    */
   public final boolean applyDamage(Actor attacker, int amount) {
      if (this.invulnerableTicks <= 0 && this.vitals[0] > 0) {
         this.vitals[0] -= amount;
         this.setFlag(1074790400);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing unless GameCanvas.state is 4. Before dispatching, params[8] counts down by one
    * per tick while bit 1 is set and stops at zero. This happens for every kind, whatever
    * params[8] means to that kind.
    */
   public final void think() {
      if (GameCanvas.state == 4) {
         if (this.testBit(1) && this.params[8] > 0) {
            this.params[8]--;
         }

         // Kinds 4, 6 and 9, and any kind not listed, do nothing in think.
         switch(this.kind) {
         case 1:
            this.approach();
            break;
         case 2:
            this.dropCrate();
            break;
         case 3:
            this.lunge();
            break;
         case 4:
         case 6:
         case 9:
         default:
            break;
         case 5:
            this.performSpecial();
            break;
         case 7:
            this.lockCamera();
            break;
         case 8:
            this.checkpointOrExit();
            break;
         case 10:
            this.recover();
            break;
         case 11:
            this.speakDialogue();
            break;
         case 12:
            this.actAggressive();
            break;
         case 13:
            this.actCautious();
            break;
         case 14:
            this.holdRope();
            break;
         case 15:
            this.attackPeriodically();
            break;
         case 16:
            this.cycleAttack();
            break;
         case 17:
            this.dropPlatform();
            break;
         case 18:
            this.dropRock();
            break;
         case 19:
            this.breakContainer();
            break;
         case 20:
            // Kind 20 copies two setup values into the shared shake fields the first time its
            // bounds overlap the hero's. Setting params[0] from 0 to 1 makes the trigger fire once
            // per actor.
            this.computeBounds(1, rectA);
            GameCanvas.hero.computeBounds(1, rectB);
            if (Images.overlaps(rectA, rectB) && this.params[0] == 0) {
               GameCanvas.shakeOffset = this.readParam(16398);
               GameCanvas.shakeTicks = this.readParam(16399);
               GameCanvas.shakeActive = true;
               this.params[0] = 1;
            }
         }

      }
   }

   /**
    * Makes the hero catch this rope and sets where it holds; paintSegments draws the rope from
    * params[0] to params[3].
    */
   public final void holdRope() {
      // Runs once, because the flag is cleared at the end. params[3] is the actor's own bound
      // height, and params[1] is how many of those fit in the frame height, rounded down. Example:
      // height 8, frame 50 gives 6. The bound height must be non-zero, because it is divided by
      // here, again below and in paintSegments.
      if (this.testFlag(1074266112)) {
         this.computeBounds(1, rectA);
         this.params[3] = rectA[3] - rectA[1];
         // rectA is overwritten here with the frame bounds, so the actor's own height had to be
         // saved in params[3] first.
         GameCanvas.readActorBounds(this.spriteIndex, rectA);
         int span = rectA[3] - rectA[1];
         this.params[1] = span / this.params[3];
         // params[0] starts at 64, the same value paintSegments falls back to when another rope or
         // a ride is in use.
         this.params[0] = 64;
         this.clearFlag(1074266112);
      }

      Hero hero = GameCanvas.hero;
      // Flag -2147483392 is set on every tick except while the hero rides a rope without being in
      // the ROPE phase.
      if (hero.phase != Hero.ROPE && hero.ropeRide) {
         this.clearFlag(-2147483392);
      } else {
         this.setFlag(-2147483392);
      }

      // A grab needs ropeGrabbed to be false, contact with this actor, and the hero in JUMP or
      // FALL. Once ropeGrabbed is true, later ticks skip the whole block.
      if (!hero.ropeGrabbed && this.isTouching(hero) && (hero.phase == Hero.JUMP || hero.phase == Hero.FALL)) {
         hero.ropeGrabbed = true;
         hero.ropeIndex = this.spriteIndex;
         hero.ropeFlip = this.readParam(16398) == 1;
         // ropeLength is whole segments times the segment height. Example: 6 × 8 = 48, which is
         // shorter than the frame height of 50.
         hero.ropeLength = this.params[1] * this.params[3];
         hero.ropeX = this.posX;
         hero.ropeY = this.posY;
         // The hold is seeded unless the hero is on the rope, or left it less than 5 ticks ago.
         if (hero.phase != Hero.ROPE && (hero.lastPhase != Hero.ROPE || hero.ticks >= 5)) {
            // Setup value 16398 also sets ropeFlip above. With 0, the hold starts at the full rope
            // length. Any other value starts the hold at the hero's current height on the rope.
            if (this.readParam(16398) == 0) {
               hero.ropeHold = hero.ropeLength;
            } else {
               hero.computeBounds(1, rectA);
               // This is the hero's top edge below this actor in pixels, rounded down to whole
               // segments. Example: offset 21, segment height 8 gives params[2] = 2, so the hold is
               // 16.
               int offset = rectA[1] - (this.posY >> 8);
               this.params[2] = offset / this.params[3];
               hero.ropeHold = this.params[2] * this.params[3];
            }
         }
      }

   }

   /**
    * Posts a strike on the hero when the hero's box enters this actor's frame bounds.
    */
   public final void lunge() {
      if (this.testFlag(1074266112)) {
         // On the first call, step 3 puts the actor one pixel above the frame's top edge in fixed
         // point. Minus binds tighter than shift, so this is (rectA[1] - 1) << 8.
         if (this.step == 3) {
            GameCanvas.readActorBounds(this.spriteIndex, rectA);
            this.posY = rectA[1] - 1 << 8;
         }

         this.clearFlag(1074266112);
      }

      Hero hero = GameCanvas.hero;
      GameCanvas.readActorBounds(this.spriteIndex, rectA);
      // For step 3 the test box is raised 2 pixels, so contact starts just above the top edge.
      if (this.step == 3) {
         rectA[1] -= 2;
      }

      hero.computeBounds(1, rectB);
      // A strike is posted when three conditions hold. First, either the hero has no pending
      // strike and the step is not 4, or the step is 4 and the hero is in ROLL, in which case
      // pendingStrike is ignored. Second, the boxes overlap. Third, for step 3 with the hero in
      // JUMP or FALL, the top edges are within 20 pixels. Example: tops at 100 and 125 differ by
      // 25, so a jumping hero gets no strike from step 3.
      if ((!hero.pendingStrike && this.step != 4 || this.step == 4 && hero.phase == Hero.ROLL) && Images.overlaps(rectA, rectB) && (this.step != 3 || hero.phase != Hero.JUMP && hero.phase != Hero.FALL || Math.abs(rectA[1] - rectB[1]) <= 20)) {
         hero.pendingStrike = true;
         hero.strikeKind = this.step;
         hero.strikeFlag = this.facing();
         hero.strikeOffsetX = this.posX;
         hero.strikeOffsetY = this.posY;
         // The frame's left, top and right edges go to the hero in fixed point. Its bottom edge is
         // not passed.
         hero.strikeFixedX = rectA[0] << 8;
         hero.strikeFixedY = rectA[1] << 8;
         hero.strikeFixedZ = rectA[2] << 8;
      }

   }

   /**
    * Locks the camera axes through bits of the hero's cameraLock while the hero is inside this
    * actor's frame. Setup fills params[0] to params[3] and params[5] to params[9]; params[4] is
    * not touched.
    */
   public final void lockCamera() {
      if (this.testFlag(1074266112)) {
         this.params[0] = this.readParam(16398);
         this.params[1] = this.readParam(16399);
         this.params[2] = this.readParam(16400);
         this.params[3] = this.readParam(16401);
         this.params[5] = this.readParam(16402);
         this.params[6] = this.readParam(16403);
         this.params[7] = this.readParam(16404);
         this.params[8] = this.readParam(16405);
         this.params[9] = this.readParam(16406);
         this.clearFlag(1074266112);
      }

      // A non-zero params[5] ties the lock to the actors whose ids are in params[6] to params[9].
      // A negative id is skipped, and an id with no actor found counts as dead. Once none of them
      // has vitals[0] above zero, the action finishes, the lock is cleared, and params[0] and
      // params[1] are zeroed so later ticks take the mask-only branch below.
      if (this.params[5] != 0) {
         boolean allDead = true;

         for(int i = 0; i < 4; ++i) {
            Actor linked;
            if (this.params[6 + i] >= 0 && (linked = findActor(this.params[6 + i], false)) != null && linked.vitals[0] > 0) {
               allDead = false;
               break;
            }
         }

         if (allDead) {
            this.finishAction(false);
            GameCanvas.hero.cameraLock = 0;
            this.params[0] = 0;
            this.params[1] = 0;
         }
      }

      GameCanvas.readActorBounds(this.spriteIndex, rectA);
      GameCanvas.hero.computeBounds(1, rectB);
      if (!Images.overlaps(rectA, rectB)) {
         // On leaving the area, the whole cameraLock is cleared only by an actor with no linked
         // actors that locks X or Y. A mask-only actor leaves the bits set.
         if (this.params[5] == 0 && (this.params[0] != 0 || this.params[1] != 0)) {
            GameCanvas.hero.cameraLock = 0;
         }

      } else {
         // Each tick inside the area ORs bits into cameraLock without clearing first, so bits from
         // earlier ticks or other lock actors stay until a clear. With both params[0] and
         // params[1] zero, the low four bits of params[2] go to bits 8 to 11 and those of
         // params[3] to bits 0 to 3. Example: 3 and 5 give 0x305.
         if (this.params[0] == 0 && this.params[1] == 0) {
            GameCanvas.hero.cameraLock |= (this.params[2] & 15) << 8;
            GameCanvas.hero.cameraLock |= this.params[3] & 15;
         } else if (this.params[0] != 0 && this.params[1] != 0) {
            // With both axes locked, the lock point is this actor's pixel position; one-axis locks
            // set only lockX or lockY.
            Hero.lockX = this.posX >> 8;
            Hero.lockY = this.posY >> 8;
            GameCanvas.hero.cameraLock |= 33554432;
         } else if (this.params[0] != 0) {
            GameCanvas.hero.cameraLock |= 16777216;
            Hero.lockX = this.posX >> 8;
         } else if (this.params[1] != 0) {
            GameCanvas.hero.cameraLock |= 134217728;
            Hero.lockY = this.posY >> 8;
         }

         // The step is shifted into bit 24 and above, the range the axis flags use. Example: step
         // 1 sets bit 24, which is the value of 16777216.
         GameCanvas.hero.cameraLock |= this.step << 24;
      }
   }

   /**
    * The first call only clears the setup flag. After that, even steps wait for the hero to be
    * adjacent, heal, and advance to the next odd step. Odd steps finish the action once flag
    * 1140850688 is set.
    */
   public final void recover() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
      } else {
         Hero hero = GameCanvas.hero;
         if (this.step % 2 == 0) {
            if (this.isAdjacent(hero)) {
               // Step 0 adds 50 and step 2 adds 10, both capped at 100 (70 + 50 gives 100). Step 4
               // fills vitals[0], step 12 fills vitals[1], and any other even step heals nothing
               // but still advances.
               if (this.step == 0) {
                  GameCanvas.hero.vitals[0] = GameCanvas.hero.vitals[0] + 50 > 100 ? 100 : GameCanvas.hero.vitals[0] + 50;
               }

               if (this.step == 2) {
                  GameCanvas.hero.vitals[0] = GameCanvas.hero.vitals[0] + 10 > 100 ? 100 : GameCanvas.hero.vitals[0] + 10;
               }

               if (this.step == 4) {
                  GameCanvas.hero.vitals[0] = 100;
               }

               if (this.step == 12) {
                  GameCanvas.hero.vitals[1] = 100;
               }

               this.setStep(this.step + 1);
            }
         } else if (this.testFlag(1140850688)) {
            this.finishAction(false);
            this.setFlag(-2147483616);
         }

      }
   }

   /**
    * Step 10 ends the level on contact. Any other step, including step 9 without contact, runs the
    * tick logic in the else block below.
    */
   public final void checkpointOrExit() {
      boolean touching = this.isTouching(GameCanvas.hero);
      if (this.step == 10) {
         if (touching) {
            this.finishAction(false);
            GameCanvas.pendingLevelEnd = true;
         }

      } else {
         // A checkpoint on step 9: hero values 8 and 9 get this actor's pixel position, and value
         // 2 keeps only the hero flag bits in mask 805306623. The scene state is saved after the
         // action finishes.
         if (touching && this.step == 9) {
            GameCanvas.hero.setValue(8, this.posX >> 8);
            GameCanvas.hero.setValue(9, this.posY >> 8);
            GameCanvas.hero.setValue(2, GameCanvas.hero.flags & 805306623);
            this.finishAction(false);
            GameCanvas.saveSceneState();
         } else {
            // This reads the touch flag before the block below rewrites it, so it sees whether the
            // hero was touching on the previous tick. Swapping the two blocks would make this test
            // use the current tick's contact.
            if (this.testFlag(1140850688) && this.testFlag(-2147483640)) {
               // ticks grows only on a tick where flag 1140850688 is set and the hero was touching
               // on the previous tick. Clearing 1140850688 limits this to one increment each time
               // the flag is set.
               this.ticks += this.tickDelta();
               this.clearFlag(1140850688);
            }

            if (touching) {
               this.setFlag(-2147483640);
            } else {
               this.clearFlag(-2147483640);
            }

         }
      }
   }

   /**
    * Decides hits only on frames for which the animation's hasFrame is true for the current step.
    */
   public final void attackTarget(Hero target) {
      Animation animation;
      if ((animation = GameCanvas.animations[this.animIndex]).hasFrame(this.step, this.frame)) {
         // The decision is remade only when the frame differs from lastFrame. On a repeated frame,
         // the earlier result held in flag 1074003968 is reused, so hitHero runs on every tick of
         // a hit frame. A hero whose step equals entry 7 of the KNOCKED row in animTable is never
         // hit.
         if (this.lastFrame != this.frame) {
            if (this.canReach(target, this.params[2]) && target.step != Tables.animTable[Hero.KNOCKED][7]) {
               this.setFlag(1074003968);
               target.computeBounds(1, rectA);
            } else {
               this.clearFlag(1074003968);
            }
         }

         if (this.testFlag(1074003968)) {
            this.hitHero(target);
         }
      }

   }

   /**
    * Returns true only if each check passes in order. The hero must not be hidden and must be on
    * the side of direction's sign, where an equal x passes. The centres of the two boxes' vertical
    * spans must differ by less than maxDy; for example, spans 40 to 80 and 50 to 90 give centres
    * 60 and 70, which pass for maxDy 20. The horizontal gap must be under one screen width, and
    * this box must overlap the view horizontally.
    */
   public final boolean isPlayerInRange(int direction, int maxDy) {
      int x = this.posX >> 8;
      int y = this.posY >> 8;
      this.computeBounds(1, rectA);
      int heroX = GameCanvas.hero.posX >> 8;
      int heroY = GameCanvas.hero.posY >> 8;
      GameCanvas.hero.computeBounds(1, rectB);
      if (GameCanvas.hero.hidden) {
         return false;
      } else if ((heroX - x) * direction >= 0 && Math.abs((rectA[3] + rectA[1]) / 2 - (rectB[3] + rectB[1]) / 2) < maxDy) {
         if (Math.abs(heroX - x) >= Screen.screenWidth) {
            return false;
         } else if (rectA[2] > GameCanvas.viewRect[0] && rectA[0] < GameCanvas.viewRect[2]) {
            // A clear line to either of the hero's two bound heights is enough. The sight trace
            // must then return 0 or less, but not -1.
            if (Actor.lineClear(x, y + this.bounds[1], heroX, heroY + GameCanvas.hero.bounds[3]) || Actor.lineClear(x, y + this.bounds[1], heroX, heroY + GameCanvas.hero.bounds[1])) {
               // The trace starts at the box edge that faces the hero and aims at the hero's top
               // edge, with all values in fixed point.
               int edgeX = this.posX > GameCanvas.hero.posX ? rectA[0] : rectA[2];
               int sight;
               if ((sight = this.traceSight(edgeX << 8, rectA[1] << 8, GameCanvas.hero.posX, rectB[1] << 8, true)) <= 0 && sight != -1) {
                  return true;
               }

               return false;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Offers this actor as the hero's nearest neighbour on one side.
    */
   public final void registerAsNearest() {
      Hero hero = GameCanvas.hero;
      Actor nearest;
      boolean onLeft;
      // (bounds[2] + bounds[0]) << 7 is half the box sum, shifted into fixed point, because << 7
      // is << 8 followed by / 2. Example: bounds 4 and 20 give 24 << 7, a centre 12 pixels right
      // of posX.
      if (onLeft = this.posX + (this.bounds[2] + this.bounds[0] << 7) < hero.posX + (hero.bounds[2] + hero.bounds[0] << 7)) {
         nearest = hero.leftNeighbour;
      } else {
         nearest = hero.rightNeighbour;
      }

      // The current neighbour is replaced only when it is strictly farther by distanceSq, so a tie
      // keeps the earlier one. An empty slot is always filled.
      if (nearest == null || Images.distanceSq(hero.posX - nearest.posX, hero.posY - nearest.posY) > Images.distanceSq(hero.posX - this.posX, hero.posY - this.posY)) {
         if (onLeft) {
            hero.leftNeighbour = this;
         } else {
            hero.rightNeighbour = this;
         }

      }
   }

   /**
    * The first call stores a gate id in params[0] and a victim id in params[1], then enters phase
    * 0. Phase 0 keeps the hero's contact with this crate current and drives the gate. Phase 2 hits
    * the victim and lands. Phase 3 finishes once flag 1140850688 is set.
    */
   public final void dropCrate() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[0] = this.readParam(16398);
         this.params[1] = this.readParam(16399);
         this.resetAim();
         this.setPhase(0);
      } else {
         if (this.testBit(2)) {
            this.clearTarget();
         }

         switch(this.phase) {
         case 0:
            this.computeOuterBounds(1, rectB);
            // When onGround is false, the actor switches to phase 2 step 2 but still finishes the
            // gate handling below.
            if (!Actor.onGround) {
               this.setPhase(2);
               this.setStep(2);
               GameCanvas.hero.setContact(2, this);
            } else if (GameCanvas.hero.assignIfInside(this.posX, this.posY, rectB, 16)) {
               GameCanvas.hero.setContact(1, this);
            } else {
               GameCanvas.hero.setContact(2, this);
            }

            if (this.params[0] > 0) {
               Actor gate = findActor(this.params[0], true);
               this.computeBounds(1, rectA);
               gate.computeBounds(1, rectB);
               // The gate moves from step 8 to 9 while the crate overlaps it and back to 8 when it
               // does not. A gate in any other step is left as it is while overlapped.
               if (Images.overlaps(rectA, rectB)) {
                  if (gate.step == 8) {
                     gate.setStep(9);
                  }
               } else {
                  gate.setStep(8);
               }
               break;
            }
            break;
         case 1:
         default:
            break;
         case 2:
            if (this.params[1] > 0) {
               Actor victim = findActor(this.params[1], true);
               this.computeBounds(1, rectA);
               victim.computeBounds(1, rectB);
               // Any overlap during phase 2 sets the victim's vitals[0] to 0 and sets its
               // 1074790400 flag, which applyDamage also sets.
               if (Images.overlaps(rectA, rectB)) {
                  victim.vitals[0] = 0;
                  victim.setFlag(1074790400);
               }
            }

            if (Actor.onGround) {
               this.setPhase(3);
               this.setStep(3);
            }
            break;
         case 3:
            if (this.testFlag(1140850688)) {
               this.finishAction(false);
            }
         }

      }
   }

   /**
    * The first call sets vitals[0] to 1 and stores an effect id in params[1]. Even steps wait for
    * the hero's type 2 box to overlap this actor's type 1 box, then move to the next odd step.
    */
   public final void breakContainer() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.resetAim();
         this.params[1] = this.readParam(16398);
         this.vitals[0] = 1;
      } else {
         this.clearTarget();
         Hero hero = GameCanvas.hero;
         if (this.step % 2 == 0) {
            hero.computeBounds(2, rectA);
            this.computeBounds(1, rectB);
            if (Images.overlaps(rectA, rectB)) {
               this.setStep(this.step + 1);
            }
         } else if (this.testFlag(1140850688)) {
            // The odd step finishes once flag 1140850688 is set. spawnEffect runs 20 pixels above
            // this actor only for steps below 8 and a non-negative id.
            if (this.step < 8 && this.params[1] >= 0) {
               this.spawnEffect(10, this.params[1], this.facing() == 1, this.posX >> 8, (this.posY >> 8) - 20);
            }

            this.finishAction(false);
            this.setFlag(-2147483616);
         }

      }
   }

   /**
    * True while moving right and still left of homeX plus distance, or moving left and still right
    * of homeX minus distance. With velX at 0 it is false. Example: home at 100 px and distance 40,
    * moving right, stays true until posX reaches 140 px.
    */
   public final boolean isWithinReach(int distance) {
      return this.velX > 0 && this.posX < this.homeX + (distance << 8) || this.velX < 0 && this.posX > this.homeX - (distance << 8);
   }

   /**
    * The eye point is 30 pixels above posY.
    */
   public final boolean hasLineOfSight(int maxDx) {
      Hero hero = GameCanvas.hero;
      int x = this.posX >> 8;
      int y = this.posY >> 8;
      int heroX = hero.posX >> 8;
      int heroY = hero.posY >> 8;
      // x > heroX must equal flag -2147483647, the flag paint passes as the flip argument, so that
      // flag picks which side counts as in front.
      if (x > heroX != this.testFlag(-2147483647)) {
         return false;
      } else if (Math.abs(heroY - (y - 30)) >= 63) {
         return false;
      } else if (!Actor.lineClear(x, y - 30, heroX, heroY + hero.readParam(3)) && !Actor.lineClear(x, y - 30, heroX, heroY + hero.readParam(1))) {
         return false;
      } else {
         return Math.abs(x - heroX) <= maxDx;
      }
   }

   /**
    * The first call reads health, reach, patrol distance, sight range, mode in params[0], and a
    * wait in params[5].
    */
   public final void actAggressive() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.vitals[0] = this.readParam(16400);
         this.params[2] = this.readParam(16398);
         this.params[1] = this.readParam(16401);
         this.params[3] = this.readParam(16402);
         this.params[0] = this.readParam(16399);
         this.params[5] = this.readParam(16403);
         // Mode 2 starts at phase 0 step 15, mode 3 at phase 0 step 6, and modes 0 and 1 at phase
         // 1. Any other mode sets no phase, and its later ticks run neither mode block below.
         if (this.params[0] == 2) {
            this.setPhase(0);
            this.setStep(15);
         } else if (this.params[0] != 0 && this.params[0] != 1) {
            if (this.params[0] == 3) {
               this.setPhase(0);
               this.setStep(6);
            }
         } else {
            this.setPhase(1);
         }

         if (this.params[0] != 3) {
            this.resetAim();
         }
      } else {
         this.registerAsNearest();
         // The hit flag is not cleared here but at the end of phase 3, in every mode.
         if (this.testFlag(1074790400) && this.phase != 4) {
            // A hit that leaves no health goes to phase 4 step 16. In mode 3 it goes to phase 7
            // step 9 instead, which waits for onGround and then joins phase 4. A hit with health
            // left starts phase 3 unless the phase is already 7, 10 or 3.
            if (this.vitals[0] <= 0) {
               if (this.params[0] != 3) {
                  this.setPhase(4);
                  this.setStep(16);
               } else {
                  this.setPhase(7);
                  this.setStep(9);
               }
            } else if (this.phase != 7 && this.phase != 10 && this.phase != 3) {
               this.setPhase(3);
            }
         }

         this.clearTarget();
         if (Actor.playerDead && this.phase != 4) {
            this.setPhase(4);
            this.setStep(16);
         }

         Hero hero = GameCanvas.hero;
         // Mode 3: phase 0 attacks with step 10 once the hero is in sight within params[3] and
         // ticks is past params[5]. Phase 1 attacks without that wait and resets ticks. It drops
         // back to phase 0 step 6 when isPlayerInRange with 20 fails or blockedAhead is set.
         if (this.params[0] == 3) {
            switch(this.phase) {
            case 0:
               if (!this.isNearHero(hero)) {
                  this.assignTarget(hero);
               }

               if (this.hasLineOfSight(this.params[3]) && this.ticks > this.params[5]) {
                  this.setPhase(2);
                  this.setStep(10);
               }
               break;
            case 1:
               if (!this.isNearHero(hero)) {
                  this.assignTarget(hero);
               }

               if (this.hasLineOfSight(this.params[3])) {
                  this.setPhase(2);
                  this.setStep(10);
                  this.ticks = 0;
               }

               if (!this.isPlayerInRange(this.facing(), 20) || Actor.blockedAhead) {
                  this.setPhase(0);
                  this.setStep(6);
               }
               break;
            case 2:
               this.attackTarget(hero);
               // Resetting ticks after the attack makes phase 0 wait params[5] again before the
               // next one.
               if (this.testFlag(1140850688)) {
                  this.ticks = 0;
                  this.setPhase(0);
                  this.setStep(6);
               }
               break;
            case 3:
               if (this.testFlag(1140850688)) {
                  this.setPhase(0);
                  this.setStep(6);
                  this.clearFlag(1074790400);
               }
               break;
            case 7:
               if (Actor.onGround) {
                  this.setPhase(4);
                  this.setStep(16);
               }
               // falls through to the end-of-animation check of phase 4
            case 4:
               if (this.testFlag(1140850688)) {
                  this.finishAction(false);
                  this.setFlag(-2147483616);
                  // Killing this actor adds 20 to the hero's vitals[1], capped at 100, so 90
                  // becomes 100.
                  GameCanvas.hero.vitals[1] = GameCanvas.hero.vitals[1] + 20 < 100 ? GameCanvas.hero.vitals[1] + 20 : 100;
               }
               break;
            default:
               break;
            }

            // Mode 3 counts one per tick; the other modes count by tickDelta.
            ++this.ticks;
         } else if (this.params[0] == 0 || this.params[0] == 1 || this.params[0] == 2) {
            switch(this.phase) {
            // Phase 0 has no break, so after an attack choice it falls into case 5 and stops
            // there.
            case 0:
               if (this.hasLineOfSight(this.params[3])) {
                  if (!this.isNearHero(hero)) {
                     this.assignTarget(hero);
                  }

                  this.setPhase(2);
                  this.setStep(11);
               }
            case 5:
            case 8:
            default:
               break;
            case 1:
               // Phase 1 patrols. Within reach of home it attacks on sight, with step 11 in modes
               // 0 and 2 or step 12 in mode 1. Out of reach it calls retreat and shows step 4.
               if (this.isWithinReach(this.params[1])) {
                  if (this.hasLineOfSight(this.params[3])) {
                     if (!this.isNearHero(hero)) {
                        this.assignTarget(hero);
                     }

                     this.setPhase(2);
                     if (this.params[0] == 0 || this.params[0] == 2) {
                        this.setStep(11);
                     }

                     if (this.params[0] == 1) {
                        this.setStep(12);
                     }
                  }

                  // This check runs after the attack choice, so a blocked path or a false onGround
                  // overrides the step set just above.
                  if (Actor.blockedAhead || !Actor.onGround) {
                     this.setStep(4);
                     this.retreat();
                     break;
                  }
               } else {
                  this.retreat();
                  this.setStep(4);
               }
               break;
            case 2:
               this.attackTarget(hero);
               // The attack ends, moving to phase 6 step 5, once the hero shows its 1074790400
               // flag or this actor's flag 1140850688 is set.
               if (hero.testFlag(1074790400) || this.testFlag(1140850688)) {
                  this.setPhase(6);
                  this.setStep(5);
               }
               break;
            case 3:
               if (this.testFlag(1140850688)) {
                  this.clearFlag(1074790400);
                  // A phase 3 that ran with step 2 goes to phase 10 step 13, then phase 9 step 14,
                  // then back to patrol. Any other step returns straight to patrol. Leaving the
                  // ground overrides both with phase 7.
                  if (this.step == 2) {
                     this.setPhase(10);
                     this.setStep(13);
                  } else {
                     this.setPhase(1);
                     this.setStep(4);
                  }

                  if (!Actor.onGround) {
                     this.setPhase(7);
                     this.setStep(9);
                  }
               }
               break;
            case 4:
               if (this.testFlag(1140850688)) {
                  this.finishAction(false);
                  this.setFlag(-2147483616);
                  GameCanvas.hero.vitals[1] = GameCanvas.hero.vitals[1] + 20 < 100 ? GameCanvas.hero.vitals[1] + 20 : 100;
               }
               break;
            case 6:
               // Phase 6 returns to patrol when ticks passes params[5], the hero is out of range,
               // or the hero is stunned. This method does not reset ticks in modes 0 to 2.
               if (this.ticks > this.params[5]) {
                  this.setPhase(1);
                  this.setStep(4);
               }

               if (!Actor.heroInRange || Actor.heroStunned) {
                  this.setPhase(1);
                  this.setStep(4);
               }

               if (!Actor.onGround) {
                  this.setPhase(7);
                  this.setStep(9);
               }
               break;
            case 7:
               // Landing goes to phase 10 step 13, the same path a phase 3 with step 2 takes.
               if (Actor.onGround) {
                  this.setPhase(10);
                  this.setStep(13);
               }
               break;
            case 9:
               if (this.testFlag(1140850688)) {
                  this.setPhase(1);
                  this.setStep(4);
               }
               break;
            case 10:
               if (this.testFlag(1140850688)) {
                  this.setPhase(9);
                  this.setStep(14);
               }
            }

            this.ticks += this.tickDelta();
         }
      }
   }

   /**
    * The first call reads reach, patrol distance, sight range and health.
    */
   public final void actCautious() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[2] = this.readParam(16400);
         this.params[1] = this.readParam(16398);
         this.params[3] = this.readParam(16401);
         this.vitals[0] = this.readParam(16399);
         // An actor placed at step 17 starts in phase 11 with its reach replaced by 5. Every other
         // start patrols in phase 1 step 4.
         if (this.step != 17) {
            this.setPhase(1);
            this.setStep(4);
            this.resetAim();
         } else {
            this.setPhase(11);
            this.setStep(17);
            this.params[2] = 5;
         }
      } else {
         this.registerAsNearest();
         // Unlike actAggressive, the hit flag is cleared at once, and a death goes to phase 4 step
         // 10.
         if (this.testFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.vitals[0] <= 0) {
               this.setPhase(4);
               this.setStep(10);
            } else {
               this.setPhase(3);
            }
         }

         this.clearTarget();
         if (Actor.playerDead && this.phase != 4) {
            this.setPhase(4);
            this.setStep(16);
         }

         Hero hero = GameCanvas.hero;
         switch(this.phase) {
         case 0:
         case 5:
         case 8:
         default:
            break;
         case 1:
            // Within reach, seeing the hero starts phase 2 step 6. blockedAhead then sets step 4
            // and calls retreat but leaves phase 2 in place. Leaving the ground goes to phase 7
            // step 12.
            if (this.isWithinReach(this.params[1])) {
               if (this.hasLineOfSight(this.params[3])) {
                  if (!this.isNearHero(hero)) {
                     this.assignTarget(hero);
                  }

                  this.setPhase(2);
                  this.setStep(6);
               }

               if (Actor.blockedAhead) {
                  this.setStep(4);
                  this.retreat();
               }

               if (!Actor.onGround) {
                  this.setPhase(7);
                  this.setStep(12);
               }
               break;
            }

            this.retreat();
            this.setStep(4);
            break;
         case 2:
            this.attackTarget(hero);
            this.computeBounds(2, rectA);
            // The effect is spawned only on a phase 2 tick where ticks equals exactly 10.
            if (this.ticks == 10) {
               this.spawnEffect(13, 17, this.facing() == -1, this.posX >> 8, this.posY >> 8);
            }

            if (this.testFlag(1140850688)) {
               this.setPhase(6);
               this.setStep(5);
            }
            break;
         case 3:
            if (this.testFlag(1140850688)) {
               if (this.step == 2) {
                  this.setPhase(10);
                  this.setStep(7);
               } else {
                  this.setPhase(1);
                  this.setStep(4);
               }
            }
            break;
         case 4:
            if (this.testFlag(1140850688)) {
               this.finishAction(false);
               this.setFlag(-2147483616);
               GameCanvas.hero.vitals[1] = GameCanvas.hero.vitals[1] + 20 < 100 ? GameCanvas.hero.vitals[1] + 20 : 100;
            }
            break;
         case 6:
            // Phase 6 returns to patrol once ticks passes a fixed 24 or the hero is stunned.
            if (this.ticks > 24) {
               this.setPhase(1);
               this.setStep(4);
            }

            if (Actor.heroStunned) {
               this.setPhase(1);
               this.setStep(4);
            }

            if (!Actor.onGround) {
               this.setPhase(7);
               this.setStep(12);
            }
            break;
         case 7:
            if (Actor.onGround) {
               this.setPhase(4);
               this.setStep(10);
            }
            break;
         case 9:
            if (this.testFlag(1140850688)) {
               this.setPhase(1);
               this.setStep(4);
            }
            break;
         case 10:
            if (this.testFlag(1140850688)) {
               this.setPhase(9);
               this.setStep(8);
            }

            if (!Actor.onGround) {
               this.setPhase(7);
               this.setStep(12);
            }
            break;
         case 11:
            // Phase 11 is entered only from the step 17 start. It moves by velX each tick while
            // attacking with reach 5, and ends the action as soon as the hero shows its 1074790400
            // flag.
            this.attackTarget(hero);
            this.posX += this.velX;
            if (hero.testFlag(1074790400)) {
               this.finishAction(false);
               this.setFlag(-2147483616);
            }
         }

         ++this.ticks;
      }
   }

   /**
    * Steps 0, 2 and 4 idle until ticks passes params[0], then move to the next odd step with ticks
    * reset. Odd steps attack and return to their even step once flag 1140850688 is set. Nothing
    * here moves between the pairs 0 and 1, 2 and 3, or 4 and 5, so the actor stays in the pair it
    * starts in.
    */
   public final void attackPeriodically() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[0] = this.readParam(16398);
         this.params[2] = this.readParam(16399);
      } else {
         Hero hero = GameCanvas.hero;
         if ((this.step == 0 || this.step == 2 || this.step == 4) && this.ticks > this.params[0]) {
            this.setStep(this.step + 1);
            this.ticks = 0;
         }

         if (this.step == 1 || this.step == 3 || this.step == 5) {
            this.attackTarget(hero);
            if (this.testFlag(1140850688)) {
               this.setStep(this.step - 1);
               this.ticks = 0;
            }
         }

         this.ticks += this.tickDelta();
      }
   }

   /**
    * Steps 0 to 3 and steps 4 to 7 run the same cycle, with effect ids 2 and 6. A wait step moves
    * to its wind-up once ticks passes params[0]. The wind-up spawns the effect and returns to the
    * wait. This method never sets step 2 or step 6; those charge steps end in step 3 or 7, which
    * finish the action.
    */
   public final void cycleAttack() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[0] = this.readParam(16398);
         this.params[2] = this.readParam(16399);
         // A zero reach setting becomes 20.
         if (this.readParam(16399) == 0) {
            this.params[2] = 20;
         }
      } else {
         this.registerAsNearest();
         this.clearTarget();
         Hero hero = GameCanvas.hero;
         if (this.step == 0) {
            if (this.ticks > this.params[0]) {
               this.setStep(1);
               this.ticks = 0;
            }
         } else if (this.step == 1) {
            this.computeBounds(2, rectA);
            if (this.testFlag(1140850688)) {
               this.setStep(0);
               this.ticks = 0;
               this.spawnEffect(16, 2, this.facing() == -1, this.posX >> 8, this.posY >> 8);
            }
         } else if (this.step == 2) {
            this.attackTarget(hero);
            this.posX += this.velX;
            if (hero.testFlag(1074790400) || Actor.blockedAhead) {
               this.setStep(3);
            }

            // Walks the active list through nextActor until a negative index. Any targetable actor
            // of kind 2, the kind think runs dropCrate for, stops the charge unless it is in phase
            // 3, the phase dropCrate enters on landing.
            for(int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
               Actor other;
               if ((other = GameCanvas.actors[i]).kind == 2 && other.phase != 3 && this.isTargetable(other)) {
                  this.setStep(3);
               }
            }
         } else if (this.step == 3) {
            if (this.testFlag(1140850688)) {
               this.finishAction(false);
               this.setFlag(-2147483616);
            }
         } else if (this.step == 4) {
            if (this.ticks > this.params[0]) {
               this.setStep(5);
               this.ticks = 0;
            }
         } else if (this.step == 5) {
            this.computeBounds(2, rectA);
            if (this.testFlag(1140850688)) {
               this.setStep(4);
               this.ticks = 0;
               this.spawnEffect(16, 6, this.facing() == -1, this.posX >> 8, this.posY >> 8);
            }
         } else if (this.step == 6) {
            this.attackTarget(hero);
            this.posX += this.velX;
            if (hero.testFlag(1074790400) || Actor.blockedAhead) {
               this.setStep(7);
            }

            for(int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
               Actor other;
               if ((other = GameCanvas.actors[i]).kind == 2 && other.phase != 3 && this.isTargetable(other)) {
                  this.setStep(7);
               }
            }
         } else if (this.step == 7 && this.testFlag(1140850688)) {
            this.finishAction(false);
            this.setFlag(-2147483616);
         }

         this.ticks += this.tickDelta();
      }
   }

   /**
    * Phase 0 waits for the hero to overlap the frame. Phase 1 holds for params[0] ticks, then
    * starts the drop and makes an overlapping hero fall when zoneAt gives -1. Phase 2 moves down
    * by dropSpeed and returns home. Phase 3 restores the start once flag 1140850688 is set.
    */
   public final void dropPlatform() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.computeBounds(1, rectA);
         // adjustView is called with true at setup and at each reset, and with false when the drop
         // begins.
         Screen.adjustView(rectA, 0, true);
         this.setPhase(0);
         this.params[0] = this.readParam(16398);
      } else {
         Hero hero = GameCanvas.hero;
         switch(this.phase) {
         case 0:
            hero.computeBounds(1, rectA);
            GameCanvas.readActorBounds(this.spriteIndex, rectB);
            if (Images.overlaps(rectA, rectB)) {
               this.setStep(this.step + 1);
               this.setPhase(1);
               this.ticks = 0;
            }
            break;
         case 1:
            this.setFlag(-2147483392);
            if (this.ticks > this.params[0]) {
               this.computeBounds(1, rectA);
               Screen.adjustView(rectA, 0, false);
               this.setStep(this.step + 1);
               this.setPhase(2);
               hero.computeBounds(1, rectA);
               GameCanvas.readActorBounds(this.spriteIndex, rectB);
               if (Images.overlaps(rectA, rectB) && Screen.zoneAt(hero.posX, hero.posY) == -1) {
                  hero.setPhase(Hero.FALL);
               }
            }
            break;
         case 2:
            this.posY += this.dropSpeed;
            // At twice params[0] the platform stops setting the two flags. Flag -2147483640 is set
            // again on return home.
            if (this.ticks >= this.params[0] * 2) {
               this.clearFlag(-2147483640);
               this.clearFlag(-2147483392);
            }

            // In phase 2 ticks rises twice per tick, once here and once by tickDelta at the end.
            // Ticks restarts when phase 1 begins and is not reset between phases 1 and 2, so the
            // 2x and 4x thresholds count from the same running total.
            ++this.ticks;
            if (this.ticks >= this.params[0] * 4) {
               this.ticks = 0;
               this.setStep(this.step + 1);
               this.posX = this.homeX;
               this.posY = this.homeY;
               this.setFlag(-2147483640);
               this.setPhase(3);
            }
            break;
         case 3:
            if (this.testFlag(1140850688)) {
               // The step advanced three times, in phases 0, 1 and 2, so step - 3 restores the
               // start. Example: 5, then 6, 7 and 8, then back to 5.
               this.setStep(this.step - 3);
               this.computeBounds(1, rectA);
               Screen.adjustView(rectA, 0, true);
               this.setPhase(0);
            }
            break;
         default:
            break;
         }

         this.ticks += this.tickDelta();
      }
   }

   /**
    * Setup stores the home position in params[1] and params[3] and a reach of 15 in params[2].
    * Step 0 waits until ticks passes params[0]. Step 1 attacks each tick. Step 2 returns home once
    * flag 1140850688 is set.
    */
   public final void dropRock() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[0] = this.readParam(16398);
         this.params[2] = 15;
         this.params[1] = this.homeX;
         this.params[3] = this.homeY;
      } else {
         this.registerAsNearest();
         this.clearTarget();
         Hero hero = GameCanvas.hero;
         if (this.step == 0) {
            if (this.ticks > this.params[0]) {
               this.setStep(1);
               this.ticks = 0;
            }
         } else if (this.step == 1) {
            this.attackTarget(hero);
            // onGround or playerDead ends the attack. Otherwise a hit on the hero restarts the wait
            // from home.
            if (Actor.onGround || Actor.playerDead) {
               this.setStep(2);
            } else if (hero.testFlag(1074790400)) {
               this.setStep(0);
               this.ticks = 0;
               this.posX = this.params[1];
               this.posY = this.params[3];
            }
         } else if (this.step == 2 && this.testFlag(1140850688)) {
            this.setStep(0);
            this.ticks = 0;
            this.posX = this.params[1];
            this.posY = this.params[3];
         }

         this.ticks += this.tickDelta();
      }
   }

   /**
    * Setup stores a target slot in params[0], a style in params[1], a key bit in params[2] and a
    * caption index in params[3].
    */
   public final void speakDialogue() {
      if (this.testFlag(1074266112)) {
         this.clearFlag(1074266112);
         this.params[0] = this.readParam(16399);
         this.params[1] = this.readParam(16398);
         this.params[2] = this.readParam(16400);
         this.params[3] = this.readParam(16401);
      } else {
         switch(this.phase) {
         case 0:
            GameCanvas.readActorBounds(this.spriteIndex, rectA);
            GameCanvas.hero.computeBounds(1, rectB);
            // On contact, the style picks the opening step: 0, 6 or 3 for styles 0, 1 and 2. Any
            // other style leaves the actor in phase 0.
            if (Images.overlaps(rectA, rectB)) {
               // A caption index of -1 means no popup text. Otherwise the caption is wrapped to width
               // 60 when its popup opens.
               if (this.params[3] != -1 && !GameCanvas.popupShown) {
                  GameCanvas.showPopup(GameCanvas.wrapText(Resources.captions[this.params[3]], Resources.textFont, 60), 38, 82, 100, 40);
               }

               Actor target = null;
               if (this.params[0] >= 0) {
                  // Slot value 0 counts as empty. Example: params[0] 3 with actorSlots[3] equal to
                  // 7 uses actors[7], and this actor moves to that actor's bounds[10] and
                  // bounds[11] offset.
                  if (GameCanvas.actorSlots[this.params[0]] > 0) {
                     target = GameCanvas.actors[GameCanvas.actorSlots[this.params[0]]];
                  }

                  if (target != null) {
                     this.posX = target.posX + (target.bounds[10] << 8);
                     this.posY = target.posY + (target.bounds[11] << 8);
                  }
               }

               if (this.params[2] >= 0) {
                  Hero.captionWaiting = true;
               }

               if (this.params[1] == 0) {
                  this.setPhase(2);
                  this.setStep(0);
               } else if (this.params[1] == 1) {
                  this.setPhase(2);
                  this.setStep(6);
               } else if (this.params[1] == 2) {
                  this.setPhase(2);
                  this.setStep(3);
               }
            }
            break;
         case 1:
            if (this.params[2] >= 0 && Hero.captionWaiting) {
               // The key tested is bit params[2], so params[2] 4 tests mask 16. delay is pinned to
               // 0 on each waiting tick without the press and set to 36 on the press, the value
               // passed to isElapsed below.
               if (Keys.isPressed(1 << this.params[2])) {
                  Hero.captionWaiting = false;
                  GameCanvas.hero.letGo();
                  this.delay = 36;
               } else {
                  this.delay = 0;
               }
            }

            // The closing step is 2, 8 or 5 for styles 0, 1 and 2. Phase 3 finishes the action
            // once flag 1140850688 is set.
            if (this.isElapsed(36)) {
               this.setPhase(3);
               if (this.params[1] == 0) {
                  this.setStep(2);
               } else if (this.params[1] == 1) {
                  this.setStep(8);
               } else if (this.params[1] == 2) {
                  this.setStep(5);
               }
            }
            break;
         case 2:
         case 3:
            if (this.testFlag(1140850688)) {
               // Ending the opening step enters phase 1 with step 1 for styles 0 and 2, or step 7
               // for style 1.
               if (this.phase == 2) {
                  this.setPhase(1);
                  if (this.params[1] != 0 && this.params[1] != 2) {
                     if (this.params[1] == 1) {
                        this.setStep(7);
                     }
                  } else {
                     this.setStep(1);
                  }
               } else {
                  this.finishAction(false);
               }
            }
         }

      }
   }

   /**
    * Setup stores a door switch in params[1], a spawn switch in params[2], a spawn interval in
    * params[3], three spawn ids in params[4] to params[6], a destination id in params[7] and a
    * counter in params[8].
    */
   public final void performSpecial() {
      if (this.testFlag(1074266112)) {
         this.params[1] = this.readParam(16398);
         this.params[2] = this.readParam(16399);
         this.params[3] = this.readParam(16400);
         this.params[4] = this.readParam(16401);
         this.params[5] = this.readParam(16402);
         this.params[6] = this.readParam(16403);
         this.params[7] = this.readParam(16404);
         this.params[8] = this.readParam(16405);

         // Adds one to params[9] for each spawn id that is not negative.
         for(int i = 0; i < 3; ++i) {
            if (this.params[4 + i] >= 0) {
               this.params[9]++;
            }
         }

         this.clearFlag(1074266112);
      } else {
         Hero hero = GameCanvas.hero;
         this.ticks += this.tickDelta();
         // vitals[0] is 1 only in step 0 and 0 in every other step.
         if (this.step == 0) {
            this.vitals[0] = 1;
         } else {
            this.vitals[0] = 0;
         }

         this.clearTarget();
         if (this.step == 6) {
            // Step 6 moves to step 5 on contact when the door switch is set. Step 5, below, moves
            // to step 4 with ticks preset to params[3], so the first spawn check can pass at once.
            if (this.params[1] != 0 && this.isTouching(hero)) {
               this.setStep(5);
            }

         } else if (this.step == 7) {
            if (this.testFlag(1140850688)) {
               this.setStep(6);
            }

         } else if (this.step == 4) {
            if (this.params[1] != 0) {
               if (this.isAdjacent(hero)) {
                  // A positive params[8] sets the hero's shielded field; zero or less clears it.
                  if (this.params[8] > 0) {
                     hero.shielded = true;
                  } else {
                     hero.shielded = false;
                  }

                  hero.savedX = this.posX;
                  // A negative params[7] returns after savedX is stored, skipping the destination and
                  // the phase change.
                  if (this.params[7] < 0) {
                     return;
                  }

                  Actor destination;
                  if ((destination = findActor(this.params[7], true)) != null) {
                     hero.destinationX = destination.posX;
                     hero.destinationY = destination.posY;
                     // The hero is put through the door only once. Later ticks of contact just
                     // refresh the destination.
                     if (hero.phase != Hero.DOOR) {
                        hero.posX = hero.savedX;
                        hero.setPhase(Hero.DOOR);
                        hero.setStep(Tables.animTable[Hero.DOOR][0]);
                        hero.setFlag(1107296256);
                        GameCanvas.setEventFlag(1, 9);
                        GameCanvas.setEventFlag(1, 3);
                     }
                  } else {
                     hero.destinationX = this.posX;
                     hero.destinationY = this.posY;
                  }
               }
            } else if (this.params[2] != 0 && this.params[8] < this.params[9] && this.ticks >= this.params[3]) {
               // Starts at params[8] and wakes the first spawn id that is set and found, then
               // resets ticks and counts it. At most one actor wakes per interval. An id that is
               // negative or not found is passed over without being counted.
               for(int i = this.params[8]; i < this.params[9]; ++i) {
                  Actor spawned;
                  if (this.params[4 + i] >= 0 && (spawned = findActor(this.params[4 + i], true)) != null) {
                     spawned.assignTarget(hero);
                     spawned.setFlag(-2147483640);
                     spawned.setStep(spawned.step);
                     this.ticks = 0;
                     this.params[8]++;
                     break;
                  }
               }
            }

         } else {
            if (this.step == 5) {
               if (this.testFlag(1140850688)) {
                  this.setStep(4);
                  this.ticks = this.params[3];
               }
            } else if (this.step == 8) {
               // Step 8 sets the actor with id params[4] to step 0 on every tick it stays in step
               // 8. Step 9 sets that actor to step 1 once and moves on to 10.
               findActor(this.params[4], true).setStep(0);
            }

            if (this.step == 9) {
               findActor(this.params[4], true).setStep(1);
               this.setStep(10);
            }

            if (this.step == 1 && this.testFlag(1140850688)) {
               this.setStep(2);
            }

            // Step 11 waits for contact plus FIRE, then puts the hero in the DEVICE phase, sets
            // the params[4] actor to step 1, and moves on to step 12.
            if (this.step == 11 && this.isTouching(hero) && Keys.isPressed(Keys.FIRE)) {
               hero.setPhase(Hero.DEVICE);
               hero.setStep(Tables.animTable[Hero.DEVICE][0]);
               findActor(this.params[4], true).setStep(1);
               this.setStep(12);
            }

            if (this.step == 12 && this.testFlag(1140850688)) {
               this.setStep(13);
            }

         }
      }
   }

   /**
    * A negative animIndex draws nothing. Kind 14, the kind think runs holdRope for, draws
    * segments. Other kinds draw the current frame at the camera-relative pixel position, flipped
    * by flag -2147483647.
    */
   public final void paint(Graphics graphics) {
      if (this.animIndex >= 0) {
         if (this.kind == 14) {
            this.paintSegments(graphics);
         } else {
            Animation animation = GameCanvas.animations[this.animIndex];
            int screenX = (this.posX >> 8) - GameCanvas.cameraX;
            int screenY = (this.posY >> 8) - GameCanvas.cameraY;
            animation.drawFrame(graphics, this.step, this.frame, screenX, screenY, this.testFlag(-2147483647));
         }
      }
   }

   public final void paintSegments(Graphics graphics) {
      // While the hero hangs on this rope, params[0] follows the hero's ropeAngle.
      if (GameCanvas.hero.phase == Hero.ROPE && GameCanvas.hero.ropeIndex == this.spriteIndex) {
         this.params[0] = GameCanvas.hero.ropeAngle;
         // This is the number of segments that follow the arc, from the hero's hold down the rope in
         // whole segment heights. Example: hold 16, height 8: segments 1 and 2 use the arc offset,
         // the rest hang straight down.
         this.params[2] = GameCanvas.hero.ropeHold / this.params[3];
      } else if (!GameCanvas.hero.ropeRide && GameCanvas.hero.phase != Hero.ROPE) {
         // The rope is reset only if the hero held this one.
         if (GameCanvas.hero.ropeIndex == this.spriteIndex) {
            GameCanvas.hero.resetRope();
            this.params[0] = GameCanvas.hero.ropeAngle;
         }
      } else {
         // 64 is the same starting value holdRope sets.
         this.params[0] = 64;
      }

      Animation animation = GameCanvas.animations[this.animIndex];
      graphics.setColor(65280);
      // The clip is reset to the full screen before drawing.
      graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      int x = this.posX;
      int y = this.posY;

      // Draws params[1] + 1 pieces. Piece 0 sits at the anchor with animation step 1, and each
      // later piece uses step 0 and is placed from the one before. Example: params[1] 6 and
      // params[2] 2. Pieces 1 and 2 follow arcOffset with length params[3] and angle params[0].
      // Pieces 3 to 6 drop straight down by params[3] pixels.
      for(int i = 0; i <= this.params[1]; ++i) {
         int nextX;
         int nextY;
         if (i == 0) {
            nextX = x;
            nextY = y;
         } else if (i <= this.params[2]) {
            nextX = x + Images.arcOffsetX(this.params[3] << 8, this.params[0]);
            nextY = y + Images.arcOffsetY(this.params[3] << 8, this.params[0]);
         } else {
            nextX = x;
            nextY = y + (this.params[3] << 8);
         }

         animation.drawFrame(graphics, i == 0 ? 1 : 0, 0, (nextX >> 8) - GameCanvas.cameraX, (nextY >> 8) - GameCanvas.cameraY, this.testFlag(-2147483647));
         x = nextX;
         y = nextY;
      }

   }
}
