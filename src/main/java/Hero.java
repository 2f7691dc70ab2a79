/*
 * Drives the player's actor as a phase machine. Each tick, think() first takes any queued trap
 * strike and reads the key state, which is zero while a caption waits. It then runs the handler
 * for the current phase, applies gravity through fall(), enters ROPE when a grab was latched, and
 * sets the camera target through aim(). Every phase change goes through setAction, which takes the
 * first step from Tables.animTable[phase][0], so the PLAYED flag ends most timed phases. Contact,
 * neighbours and cameraLock last one tick: think consumes them and clears them at its end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player's actor: shell 0, scene actor 0. Keys as the help text gives them: 4/6 walk,
 * double-tap 4/6 run, 2 jump, 8 crouch, 5 attack (three-hit combo; run attack while running),
 * 7/9 roll.
 */
public final class Hero extends Actor {
    public static final int STAND = 0;
    public static final int CROUCH = 1;
    public static final int RUN = 2;
    public static final int ATTACK = 3;
    public static final int WALK = 4;
    public static final int JUMP = 5;
    public static final int FALL = 6;
    public static final int RUN_ATTACK = 7;
    public static final int KNOCKED = 8;
    public static final int ROLL = 20;
    public static final int ROPE = 24;
    public static final int DEVICE = 41;
    public static final int DOOR = 45;
    /** Camera lock point of a kind-7 zone. */
    public static int lockX;
    public static int lockY;
    /** A caption waits for its key; the hero stands still meanwhile. */
    public static boolean captionWaiting;
    /**
     * Read and cleared by aim(). Bits 0-3 and 8-11 offset the camera, and bits 24-27 pin it to
     * lockX/lockY.
     */
    public int cameraLock;
    public boolean hidden;
    public boolean shielded;
    public Actor leftNeighbour;
    public Actor rightNeighbour;
    public int lastPhase;
    // Rope: the grab of a kind-14 rope, the ride from the grab until the hero lands (ropeRide), its
    // anchor (ropeX, ropeY), length (ropeLength), the hold down the rope (ropeHold, px) and the
    // swing angle (ropeAngle, 64 hanging straight down).
    public boolean ropeGrabbed;
    public boolean ropeRide;
    public boolean ropeFlip;
    public int ropeIndex = -1;
    public int ropeLength;
    public int ropeX;
    public int ropeY;
    public int ropeHold;
    public int ropeAngle = 64;
    // A trap's strike, taken on the next think.
    public boolean pendingStrike;
    public int strikeKind;
    public int strikeFlag;
    public int strikeOffsetX;
    public int strikeOffsetY;
    public int strikeFixedX;
    public int strikeFixedY;
    public int strikeFixedZ;
    // A door: where it was entered and where it leads.
    public int savedX;
    public int destinationX;
    public int destinationY;
    /**
     * Vertical speed in 8.8 px a tick; negative is upward.
     */
    private int velY;
    private int knockDir;
    private boolean comboQueued;
    /**
     * Direction bits of the last left/right press and the frameCounter value at that press, used
     * for the double tap.
     */
    private int tapKey;
    private int tapFrame;
    private Actor contact;
    private int contactKind;

    /**
     * Restores 100 health only when health is gone, so a living hero keeps its health through a
     * re-init. ropeRide is cleared separately because resetRope leaves it alone.
     */
    public final void init() {
        if (this.vitals[0] <= 0) {
            this.vitals[0] = 100;
        }
        this.velY = 0;
        this.cameraLock = 0;
        this.hidden = false;
        this.shielded = false;
        this.pendingStrike = false;
        this.contact = null;
        Hero.captionWaiting = false;
        this.resetRope();
        this.ropeRide = false;
    }

    /** Stands still with the camera target on the hero. */
    public final void reset() {
        this.stopAction();
        if (this.phase != STAND) {
            this.setAction(STAND);
        }
        GameCanvas.setCameraTarget(this.posX >> 8, (this.posY >> 8) - 40);
    }

    /**
     * Also zeroes ticks, which think() counts up, and setPhase zeroes delay.
     */
    public final void setAction(final int phase) {
        this.lastPhase = this.phase;
        this.setPhase(phase);
        this.setStep(Tables.animTable[phase][0]);
        this.ticks = 0;
    }

    /**
     * Keeps the phase and animation as they are. reset() and applyDamage pair it with setAction.
     */
    public final void stopAction() {
        this.velX = 0;
        this.velY = 0;
        this.comboQueued = false;
    }

    public final void resetRope() {
        this.ropeGrabbed = false;
        this.ropeIndex = -1;
        this.ropeHold = 0;
        this.ropeAngle = 64;
    }

    /** Lets go of whatever the hero holds. */
    public final void letGo() {
        this.ropeGrabbed = false;
        this.ropeRide = false;
        if (this.phase == ROPE) {
            this.setAction(FALL);
        }
    }

    /** Stands the hero on top of the rectangle when its feet are within margin px of the top. */
    public final boolean assignIfInside(final int x, final int y, final short[] rect, final int margin) {
        final int feet = this.posY >> 8;
        // Requires the hero not to be rising and to be strictly inside the rect's x edges. For
        // example, with a top of 100 and a margin of 4, feet at 96..104 qualify and are snapped to
        // y 101.
        if (this.velY >= 0 && this.posX >> 8 > rect[0] && this.posX >> 8 < rect[2] && feet >= rect[1] - margin && feet <= rect[1] + margin) {
            this.posY = rect[1] + 1 << 8;
            return true;
        }
        return false;
    }

    /** 1: the hero stands on the actor; 2: the actor's body stops the hero. */
    public final void setContact(final int kind, final Actor actor) {
        this.contactKind = kind;
        this.contact = actor;
    }

    public final boolean applyDamage(final Actor attacker, final int amount) {
        // Refuses damage while already on the lying step of a knockdown (animTable[KNOCKED][7]),
        // so one knockdown never starts another.
        if (this.invulnerableTicks > 0 || this.vitals[0] <= 0 || this.shielded || this.step == Tables.animTable[KNOCKED][7]) {
            return false;
        }
        // Health floors at 0. For example, 15 health taking 20 becomes 0, which the KNOCKED phase
        // later turns into state 8.
        this.vitals[0] = Math.max(0, this.vitals[0] - amount);
        this.setFlag(HIT);
        // paint() skips ticks where bit 1 of this counter is set, so the hero blinks for these 30
        // ticks.
        this.invulnerableTicks = 30;
        // A null attacker gives +1; for a trap strike, think() then replaces this with strikeFlag.
        this.knockDir = attacker == null || attacker.posX < this.posX ? 1 : -1;
        this.ropeGrabbed = false;
        this.stopAction();
        this.setAction(KNOCKED);
        return true;
    }

    public final void think() {
        ++this.ticks;
        // HIT set by applyDamage lasts only until this next think.
        this.clearFlag(HIT | SETUP);
        // A strike queued between ticks costs 20 health here.
        if (this.pendingStrike) {
            this.pendingStrike = false;
            if (this.applyDamage(null, 20)) {
                this.knockDir = this.strikeFlag;
            }
        }
        // Key edges read through Keys.isPressed still see the real keys, so control() tests
        // captionWaiting again for jump and attack.
        final int keys = Hero.captionWaiting ? 0 : Keys.state;
        final boolean ground = this.contactKind == 1 || Screen.zoneAt(this.posX, this.posY) != -1;
        switch (this.phase) {
            case KNOCKED:
                // The first knockdown step slides the hero 2 px a tick away from the attacker and
                // then switches to the lying step. When that step plays through, zero health
                // changes the state to 8; otherwise the hero stands.
                if (this.step == Tables.animTable[KNOCKED][0]) {
                    this.move(this.knockDir * 0x200);
                    if (this.testFlag(PLAYED)) {
                        this.setStep(Tables.animTable[KNOCKED][7]);
                    }
                }
                else if (this.testFlag(PLAYED)) {
                    if (this.vitals[0] <= 0) {
                        GameCanvas.changeState(8);
                    }
                    else {
                        this.setAction(STAND);
                    }
                }
                break;
            case ROPE:
                this.swing(keys);
                break;
            case DOOR:
                if (this.testFlag(PLAYED)) {
                    this.posX = this.destinationX;
                    this.posY = this.destinationY;
                    this.shielded = false;
                    this.clearFlag(0x2000000);
                    GameCanvas.setEventFlag(0, 9);
                    GameCanvas.setEventFlag(1, 2);
                    this.setAction(STAND);
                }
                break;
            case DEVICE:
            case ROLL:
            case RUN_ATTACK:
                // DEVICE only waits for its animation to play through. ROLL moves 4 px a tick and
                // RUN_ATTACK 3 px a tick along the facing, and both hurt what they overlap.
                if (this.phase != DEVICE) {
                    this.move(this.facing() * (this.phase == ROLL ? 0x400 : 0x300));
                    this.hit();
                }
                if (this.testFlag(PLAYED)) {
                    this.setAction(STAND);
                }
                break;
            case ATTACK:
                this.hit();
                // A fire press at any point during a step queues the next hit. The combo advances
                // one step per play-through, up to animTable[ATTACK][2].
                this.comboQueued |= Keys.isPressed(Keys.FIRE);
                if (this.testFlag(PLAYED)) {
                    if (this.comboQueued && this.step < Tables.animTable[ATTACK][2]) {
                        this.setStep(this.step + 1);
                        this.comboQueued = false;
                    }
                    else {
                        this.setAction(STAND);
                    }
                }
                break;
            case JUMP:
            case FALL:
                this.steer(keys, 0x200);
                // The jump turns into a fall at the apex. From -0x900 this happens on the tenth
                // think, because fall() has by then added 0x100 nine times.
                if (this.phase == JUMP && this.velY >= 0) {
                    this.setAction(FALL);
                }
                break;
            default:
                this.control(keys, ground);
                break;
        }
        // Gravity runs after the handler, so a jump started this tick already rises this tick.
        this.fall(ground);
        // A latched grab starts ROPE unless the hero is knocked down; ropeFlip gives the facing
        // while hanging.
        if (this.ropeGrabbed && this.phase != ROPE && this.phase != KNOCKED) {
            this.ropeRide = true;
            this.flags = this.ropeFlip ? this.flags | 0x1 : this.flags & ~0x1;
            this.setAction(ROPE);
        }
        // Crouching hides the hero, and Actor.approach stops chasing a hidden hero.
        this.hidden = this.phase == CROUCH;
        this.aim();
        this.contactKind = 0;
        this.contact = null;
        this.leftNeighbour = null;
        this.rightNeighbour = null;
    }

    /** Standing, walking, running and crouching on the ground. */
    private void control(final int keys, final boolean ground) {
        // Left wins when both directions are held.
        final int direction = (keys & Keys.LEFT) != 0 ? -1 : ((keys & Keys.RIGHT) != 0 ? 1 : 0);
        // A second press of the same direction within 8 frames starts RUN. For example, presses at
        // frames 100 and 106 run, but 100 and 108 do not.
        if (Keys.isPressed(Keys.LEFT | Keys.RIGHT)) {
            final int key = keys & (Keys.LEFT | Keys.RIGHT);
            if (key == this.tapKey && GameCanvas.frameCounter - this.tapFrame < 8) {
                this.setAction(RUN);
            }
            this.tapKey = key;
            this.tapFrame = GameCanvas.frameCounter;
        }
        // The branches are tried in priority order, and only the first that applies acts. A double
        // tap with fire therefore gives RUN_ATTACK.
        if (!ground) {
            this.setAction(FALL);
        }
        else if (Keys.isPressed(Keys.UP) && !Hero.captionWaiting) {
            // A jump impulse of -9 px a tick, which gravity reduces by 1 px each tick.
            this.velY = -0x900;
            this.setAction(JUMP);
        }
        else if (Keys.isPressed(Keys.FIRE) && !Hero.captionWaiting) {
            this.setAction(this.phase == RUN ? RUN_ATTACK : ATTACK);
        }
        else if ((keys & (Keys.ROLL_LEFT | Keys.ROLL_RIGHT)) != 0) {
            this.flags = (keys & Keys.ROLL_LEFT) != 0 ? this.flags | 0x1 : this.flags & ~0x1;
            this.setAction(ROLL);
        }
        else if ((keys & Keys.DOWN) != 0) {
            if (this.phase != CROUCH) {
                this.setAction(CROUCH);
            }
        }
        else if (direction != 0) {
            // Walking keeps an ongoing run, which moves 4 px a tick against walking's 2.
            if (this.phase != RUN && this.phase != WALK) {
                this.setAction(WALK);
            }
            this.steer(keys, this.phase == RUN ? 0x400 : 0x200);
        }
        else if (this.phase != STAND) {
            this.setAction(STAND);
        }
    }

    /**
     * With neither direction held, nothing happens and the facing is kept.
     */
    private void steer(final int keys, final int speed) {
        if ((keys & Keys.LEFT) != 0) {
            this.flags |= 0x1;
            this.move(-speed);
        }
        else if ((keys & Keys.RIGHT) != 0) {
            this.flags &= ~0x1;
            this.move(speed);
        }
    }

    /** Moves by dx unless a solid cell or a blocking actor stands in the way. */
    private void move(final int dx) {
        // Tests the leading edge at two heights: 1 px above the feet, and halfway up the body's
        // top offset (bounds[1] << 7 is half of it in 8.8).
        final int x = this.posX + dx;
        final int side = x + ((dx > 0 ? this.bounds[2] : this.bounds[0]) << 8);
        if (Screen.zoneAt(side, this.posY - 0x100) != -1 || Screen.zoneAt(side, this.posY + (this.bounds[1] << 7)) != -1) {
            return;
        }
        // Against a blocking actor, the move is kept only if the two bodies no longer overlap
        // afterwards.
        if (this.contactKind == 2) {
            final int old = this.posX;
            this.posX = x;
            if (this.isTouching(this.contact)) {
                this.posX = old;
            }
            return;
        }
        this.posX = x;
    }

    /** Gravity, landing and the ceiling. */
    private void fall(final boolean ground) {
        // ROPE and DOOR place the hero themselves, so gravity is skipped for them.
        if (this.phase == ROPE || this.phase == DOOR) {
            return;
        }
        // A rising hero leaves the ground even though the cell below is solid.
        if (ground && this.velY >= 0) {
            this.velY = 0;
            return;
        }
        // Gravity adds 1 px a tick, capped at 8 px a tick.
        this.velY = Math.min(this.velY + 0x100, 0x800);
        // The head is at the feet plus bounds[1]; rising into a solid cell there stops the rise
        // before the move.
        if (this.velY < 0 && Screen.zoneAt(this.posX, this.posY + (this.bounds[1] << 8) + this.velY) != -1) {
            this.velY = 0;
        }
        this.posY += this.velY;
        // The mask clears the low 12 bits, snapping the feet to a 16-px row; for example, y 165.5
        // px becomes 160.
        if (this.velY > 0 && Screen.zoneAt(this.posX, this.posY) != -1) {
            this.posY &= 0xFFFFF000;
            this.velY = 0;
            this.ropeRide = false;
            if (this.phase == JUMP || this.phase == FALL) {
                this.setAction(STAND);
            }
        }
        // Falling below the map kills the hero at once, and the knockdown's end then changes the
        // state.
        if (this.posY >> 8 > Screen.mapHeight && this.vitals[0] > 0) {
            this.vitals[0] = 0;
            this.setAction(KNOCKED);
        }
    }

    /** On the rope: 2/8 climb, 4/6 swing, 5 jumps off. */
    private void swing(final int keys) {
        // The hold stays within 0..ropeLength, moving 2 px a tick.
        if ((keys & Keys.UP) != 0) {
            this.ropeHold = Math.max(0, this.ropeHold - 2);
        }
        else if ((keys & Keys.DOWN) != 0) {
            this.ropeHold = Math.min(this.ropeLength, this.ropeHold + 2);
        }
        // The angle stays within 32..96. With no key it drifts back 1 a tick toward 64; for
        // example, 70 returns in 6 ticks.
        if ((keys & Keys.LEFT) != 0) {
            this.ropeAngle = Math.min(96, this.ropeAngle + 2);
        }
        else if ((keys & Keys.RIGHT) != 0) {
            this.ropeAngle = Math.max(32, this.ropeAngle - 2);
        }
        else {
            this.ropeAngle += this.ropeAngle < 64 ? 1 : (this.ropeAngle > 64 ? -1 : 0);
        }
        this.posX = this.ropeX + Images.arcOffsetX(this.ropeHold << 8, this.ropeAngle);
        // Subtracting the body's top offset puts the top of the box at the rope point on the arc.
        this.posY = this.ropeY + Images.arcOffsetY(this.ropeHold << 8, this.ropeAngle) - (this.bounds[1] << 8);
        // Clearing the grab stops think from re-entering ROPE; ropeRide stays set until landing.
        if (Keys.isPressed(Keys.FIRE)) {
            this.ropeGrabbed = false;
            this.velY = -0x600;
            this.setAction(JUMP);
        }
    }

    /** Hurts every visible actor that the attack box of a hitting frame overlaps. */
    private void hit() {
        // Only the tick on which a hitting frame begins deals damage, so a frame lasting several
        // ticks hits once.
        if (!GameCanvas.animations[this.animIndex].hasFrame(this.step, this.frame) || this.lastFrame == this.frame) {
            return;
        }
        // The attack box is kept here because rectB is reused for each actor's body in the loop.
        this.computeBounds(2, Actor.boundsBuffer);
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            final Actor actor = GameCanvas.actors[i];
            // Every other visible (0x8) actor on the active list takes 10.
            if (actor != this && actor.testFlag(0x8)) {
                actor.computeBounds(1, Actor.rectB);
                if (Images.overlaps(Actor.boundsBuffer, Actor.rectB)) {
                    actor.applyDamage(this, 10);
                }
            }
        }
    }

    /** The camera target: on the hero, or held by a kind-7 zone (cameraLock), which sets it anew each frame. */
    private void aim() {
        // Bits 8-11 and 0-3 shift the target right and down in 16-px steps. For example, a lock of
        // 0x0203 moves it 32 px right and 48 px down.
        int x = (this.posX >> 8) + ((this.cameraLock >> 8 & 15) << 4);
        int y = (this.posY >> 8) - 40 + ((this.cameraLock & 15) << 4);
        // Bits 24 or 25 pin x, and bits 25 or 27 pin y, so 0x2000000 pins both.
        if ((this.cameraLock & 0x3000000) != 0) {
            x = Hero.lockX;
        }
        if ((this.cameraLock & 0xA000000) != 0) {
            y = Hero.lockY;
        }
        GameCanvas.setCameraTarget(x, y);
        // Cleared so the lock lapses unless it is set again before the next think.
        this.cameraLock = 0;
    }

    public final void paint(final Graphics graphics) {
        // Skipped while bit 1 of invulnerableTicks is set, giving a two-on, two-off blink.
        if (this.animIndex >= 0 && (this.invulnerableTicks & 2) == 0) {
            // testFlag drops the mask's top bit, so this tests bit 0, facing left, and mirrors the
            // frame.
            GameCanvas.animations[this.animIndex].drawFrame(graphics, this.step, this.frame, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY, this.testFlag(-2147483647));
        }
    }
}
