import javax.microedition.lcdui.Graphics;

/**
 * A shell of the actor pool. Positions are 8.8 fixed point with the anchor at the feet. A flag
 * mask's top two bits only tag it; the flag itself is mask & 0x3FFFFFFF. The low byte is the
 * scene record's state word 2: 0x1 faces left, 0x4 always active, 0x8 visible, 0x20 finished.
 * Bit 18 reach latched, 19 setup pending, 20 hit, 24 under its own control, 26 the step's
 * animation has played through.
 *
 * Scene record words: 0 kind, 1 animation, 2 state, 3 step, 4 draw layer, 5 health, 6 animation
 * of the effects it spawns (-1: its own), 7 speed (8.8), 8/9 x/y in px, 10-13 stored bounds, 14..
 * the kind's parameters.
 */
public abstract class Actor {
    public static final int SETUP = 0x80000;
    public static final int HIT = 0x100000;
    public static final int CONTROL = 0x1000000;
    public static final int PLAYED = 0x4000000;
    public static final short[] boundsBuffer = new short[4];
    public static final short[] rectA = new short[4];
    public static final short[] rectB = new short[4];
    public static Actor aimTarget;
    /**
     * Sensing flags that prepare() sets for the actor about to update: onGround, it stands on solid
     * ground; blockedAhead, a wall or a ledge is ahead; heroInRange, the hero is within its reach
     * (params[2]); heroStunned, the hero is knocked down; playerDead, the hero's health is gone.
     */
    public static boolean onGround;
    public static boolean blockedAhead;
    public static boolean heroInRange;
    public static boolean heroStunned;
    public static boolean playerDead;
    public int posX;
    public int posY;
    public int velX;
    public int homeX;
    public int homeY;
    public int dropSpeed;
    public short[] bounds = new short[12];
    public int[] params = new int[10];
    public int[] vitals = new int[18];
    public int flags;
    public int kind;
    public int phase;
    public int step;
    public int frame;
    public int lastFrame;
    public int ticks;
    public int delay;
    public int animIndex = -1;
    public int spriteIndex = -1;
    public int slot = -1;
    public int drawLayer;
    public int scriptIndex = -1;
    public int scriptStep;
    public int invulnerableTicks;
    /** Offset of the scene record that readParam reads; a spawned effect reads its spawner's. */
    private int record;
    private int frameTicks;
    private boolean finished;
    /** Spawned unseen (no 0x8); it waits, without thinking, until something shows it. */
    private boolean dormant;
    private Actor target;

    public abstract void think();

    public abstract void paint(Graphics graphics);

    public abstract boolean applyDamage(Actor attacker, int amount);

    public static final void setSceneValue(final int n, final int word, final int value) {
        GameCanvas.sceneData[GameCanvas.actorOffsets[n] + word] = (short)value;
    }

    /** The live actor for scene actor id; spawns it when asked to, else null when not spawned. */
    public static final Actor findActor(final int id, final boolean spawn) {
        if (GameCanvas.actorSlots[id] >= 0) {
            return GameCanvas.actors[GameCanvas.actorSlots[id]];
        }
        if (!spawn) {
            return null;
        }
        final Actor actor = GameCanvas.spawnActor(id, true);
        if (actor != null) {
            actor.init();
        }
        return actor;
    }

    /** True when no solid cell lies on the line between the two points (px). */
    public static final boolean lineClear(final int x1, final int y1, final int x2, final int y2) {
        final int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) >> 2;
        for (int i = 1; i < n; ++i) {
            if (Screen.zoneAt(x1 + (x2 - x1) * i / n << 8, y1 + (y2 - y1) * i / n << 8) != -1) {
                return false;
            }
        }
        return true;
    }

    /** Binds the shell to scene actor n (or to none when n < 0); a finished actor is refused unless forced. */
    public boolean activate(final int slot, final int n, final boolean force) {
        this.spriteIndex = n;
        if (n >= 0) {
            final int off = GameCanvas.actorOffsets[n];
            final short[] data = GameCanvas.sceneData;
            if ((data[off + 2] & 0x20) != 0 && !force) {
                return false;
            }
            this.record = off;
            this.kind = data[off];
            this.animIndex = data[off + 1];
            this.flags = data[off + 2] & 0xFF;
            this.step = data[off + 3];
            this.drawLayer = data[off + 4];
            this.dropSpeed = data[off + 7];
            this.posX = this.homeX = data[off + 8] << 8;
            this.posY = this.homeY = data[off + 9] << 8;
            for (int i = 0; i < 4; ++i) {
                this.bounds[i] = (short)(data[off + 10 + i] - data[off + 8 + (i & 1)]);
            }
        }
        this.slot = slot;
        this.flags |= SETUP | CONTROL;
        this.velX = this.facing() * this.dropSpeed;
        this.phase = 0;
        this.ticks = 0;
        this.delay = 0;
        this.finished = false;
        this.dormant = (this.flags & 0xC) == 0;
        this.target = null;
        this.scriptIndex = -1;
        this.invulnerableTicks = 0;
        for (int i = 0; i < this.params.length; ++i) {
            this.params[i] = 0;
        }
        this.setStep(this.step);
        return true;
    }

    public boolean deactivate() {
        this.releaseTarget();
        this.slot = -1;
        return true;
    }

    public void init() {
        this.vitals[0] = GameCanvas.sceneData[this.record + 5];
    }

    /** Writes the state word back into the scene record. */
    public final void onRelease() {
        this.setValue(2, this.flags & 0x300000FF);
    }

    /** Senses the actor's surroundings, and starts the scene whose first part this actor is once the hero touches it. */
    public final void prepare() {
        final Hero hero = GameCanvas.hero;
        final int ahead = this.posX + (this.facing() * ((this.bounds[2] - this.bounds[0] >> 1) + 2) << 8);
        Actor.onGround = Screen.zoneAt(this.posX, this.posY) != -1;
        Actor.blockedAhead = Screen.zoneAt(ahead, this.posY - 0x100) != -1 || (Actor.onGround && Screen.zoneAt(ahead, this.posY) == -1);
        Actor.heroInRange = this.canReach(hero, this.params[2]);
        Actor.heroStunned = hero.phase == Hero.KNOCKED;
        Actor.playerDead = hero.vitals[0] <= 0;
        if (GameCanvas.currentSceneIndex < 0 && this.spriteIndex > 0 && !this.testFlag(0x20)) {
            final int scene = GameCanvas.findAnimationForId(this.spriteIndex);
            if (scene >= 0 && GameCanvas.animPartIds[scene][0] == this.spriteIndex && this.isTouching(hero)) {
                this.setFlag(0x20);
                GameCanvas.currentSceneIndex = scene;
                GameCanvas.cameraFocus = this;
                GameCanvas.playerSlot = 0;
                GameCanvas.sceneStep = -1;
            }
        }
    }

    /**
     * Think, state, animation, movement. An actor spawned unseen, held back for a spawner, waits
     * in place until it is shown. A finished spawned effect goes back to the pool.
     */
    public final void update() {
        this.dormant &= (this.flags & 0x8) == 0;
        if (this.testFlag(CONTROL) && !this.finished && !this.dormant) {
            this.think();
        }
        this.updateState();
        this.animate();
        if (this.bounds[8] != 0 && !Actor.blockedAhead && !this.dormant) {
            this.posX += this.velX * this.bounds[8];
        }
        if (this.bounds[9] != 0 && !Actor.onGround && !this.dormant) {
            this.posY += this.bounds[9] << 8;
            if (Screen.zoneAt(this.posX, this.posY) != -1) {
                this.posY &= 0xFFFFF000;
            }
        }
        ++this.delay;
        if (this.spriteIndex < 0) {
            this.computeBounds(1, Actor.rectA);
            if (this.finished || !Images.overlaps(Actor.rectA, GameCanvas.viewRect)) {
                GameCanvas.releaseActor(this.slot);
            }
        }
    }

    public void updateState() {
        if (this.invulnerableTicks > 0) {
            --this.invulnerableTicks;
        }
    }

    protected final void animate() {
        this.lastFrame = this.frame;
        final Animation animation;
        if (this.animIndex < 0 || (animation = GameCanvas.animations[this.animIndex]) == null) {
            return;
        }
        if (++this.frameTicks >= animation.duration(this.step, this.frame)) {
            this.frameTicks = 0;
            if (++this.frame >= animation.frameCount(this.step)) {
                this.frame = 0;
                this.setFlag(PLAYED);
            }
            System.arraycopy(animation.frameBounds(this.step, this.frame), 0, this.bounds, 0, 12);
        }
    }

    public final void draw(final Graphics graphics) {
        this.paint(graphics);
    }

    /** Applies the entry of the actor's scene part that is due at the current scene step. */
    public final void runScript() {
        final byte[] data = GameCanvas.animData[GameCanvas.currentSceneIndex][this.scriptIndex];
        final int at = this.scriptStep * 9;
        if (at < data.length && data[at] <= GameCanvas.sceneStep) {
            this.setScripted(true);
            this.homeX = GameCanvas.toShort(data[at + 1], data[at + 2]) << 8;
            this.homeY = GameCanvas.toShort(data[at + 3], data[at + 4]) << 8;
            if (this.scriptStep == 0) {
                this.posX = this.homeX;
                this.posY = this.homeY;
            }
            if (data[at + 5] >= 0) {
                this.setStep(data[at + 5]);
            }
            this.flags = data[at + 6] == 1 ? this.flags | 0x1 : this.flags & ~0x1;
            if (data[at + 7] == 1) {
                Actor.aimTarget = this;
            }
            if (data[at + 7] != 0) {
                GameCanvas.setEventFlag(data[at + 7] > 0 ? 1 : 0, Math.abs(data[at + 7]));
            }
            if (data[at + 8] >= 0) {
                GameCanvas.subtitle = GameCanvas.wrapText(Resources.captions[data[at + 8]], Resources.textFont, 166);
            }
            ++this.scriptStep;
        }
        this.posX += Math.max(-0x400, Math.min(0x400, this.homeX - this.posX));
        this.posY += Math.max(-0x400, Math.min(0x400, this.homeY - this.posY));
        this.animate();
    }

    /** A scripted actor is kept from its own control. */
    public final void setScripted(final boolean scripted) {
        if (scripted) {
            this.clearFlag(CONTROL);
        }
        else {
            this.setFlag(CONTROL);
        }
    }

    public final int readParam(final int id) {
        if (id < 0x4000) {
            return this.bounds[id];
        }
        return GameCanvas.sceneData[this.record + id - 0x4000];
    }

    /** Writes word i of the actor's scene record; a spawned effect has none. */
    public final void setValue(final int i, final int value) {
        if (this.spriteIndex >= 0) {
            Actor.setSceneValue(this.spriteIndex, i, value);
        }
    }

    public final void setFlag(final int mask) {
        this.flags |= mask & 0x3FFFFFFF;
    }

    public final void clearFlag(final int mask) {
        this.flags &= ~(mask & 0x3FFFFFFF);
    }

    public final boolean testFlag(final int mask) {
        return (this.flags & mask & 0x3FFFFFFF) != 0;
    }

    public final boolean testBit(final int bit) {
        return (this.flags >> bit & 1) != 0;
    }

    public final int facing() {
        return (this.flags & 0x1) != 0 ? -1 : 1;
    }

    protected final void setFacing(final int direction) {
        this.flags = direction < 0 ? this.flags | 0x1 : this.flags & ~0x1;
        this.velX = direction * this.dropSpeed;
    }

    /** Changes the phase; ticks run on, delay counts the phase's ticks. */
    public final void setPhase(final int phase) {
        this.phase = phase;
        this.delay = 0;
    }

    /** Restarts the animation with the step. */
    public final void setStep(final int step) {
        this.step = step;
        this.frame = 0;
        this.lastFrame = -1;
        this.frameTicks = 0;
        this.clearFlag(PLAYED);
        final Animation animation;
        if (this.animIndex >= 0 && (animation = GameCanvas.animations[this.animIndex]) != null) {
            System.arraycopy(animation.frameBounds(step, 0), 0, this.bounds, 0, 12);
        }
    }

    /**
     * Stops the actor's behaviour; unless kept visible it is no longer drawn. It stays in the pool
     * until it leaves the view, and comes back when it is next reached unless it is marked
     * finished (0x20).
     */
    public final void finishAction(final boolean visible) {
        this.finished = true;
        if (!visible) {
            this.drawLayer = -1;
        }
    }

    /** Box 1 body, 2 attack, in world px, mirrored when facing left. */
    public final void computeBounds(final int box, final short[] rect) {
        final int i = box == 2 ? 4 : 0;
        final int x = this.posX >> 8;
        if (this.facing() < 0) {
            rect[0] = (short)(x - this.bounds[i + 2]);
            rect[2] = (short)(x - this.bounds[i]);
        }
        else {
            rect[0] = (short)(x + this.bounds[i]);
            rect[2] = (short)(x + this.bounds[i + 2]);
        }
        rect[1] = (short)((this.posY >> 8) + this.bounds[i + 1]);
        rect[3] = (short)((this.posY >> 8) + this.bounds[i + 3]);
    }

    /** The box grown by one px on every side, so that touching counts. */
    public final void computeOuterBounds(final int box, final short[] rect) {
        this.computeBounds(box, rect);
        --rect[0];
        --rect[1];
        ++rect[2];
        ++rect[3];
    }

    public final boolean isTouching(final Actor actor) {
        this.computeBounds(1, Actor.rectA);
        actor.computeBounds(1, Actor.rectB);
        return Images.overlaps(Actor.rectA, Actor.rectB);
    }

    /** Within 8 px of the actor's body. */
    public final boolean isAdjacent(final Actor actor) {
        this.computeBounds(1, Actor.rectA);
        Actor.rectA[0] -= 8;
        Actor.rectA[2] += 8;
        actor.computeBounds(1, Actor.rectB);
        return Images.overlaps(Actor.rectA, Actor.rectB);
    }

    /** Already engaged with the hero and facing it. */
    public final boolean isNearHero(final Hero hero) {
        return this.target == hero && (hero.posX - this.posX) * this.facing() >= 0;
    }

    /** Engages the actor and turns to face it. */
    public final void assignTarget(final Actor actor) {
        this.target = actor;
        this.setFacing(actor.posX < this.posX ? -1 : 1);
    }

    public final void clearTarget() {
        this.target = null;
    }

    public final void releaseTarget() {
        this.target = null;
    }

    /** Drops the target and lines the speed up with the facing. */
    public final void resetAim() {
        this.target = null;
        this.setFacing(this.facing());
    }

    /** Heads back toward home (turns round when standing on it). */
    public final void retreat() {
        this.setFacing(this.posX == this.homeX ? -this.facing() : (this.posX < this.homeX ? 1 : -1));
    }

    /** The attack box, grown by range px on both sides, overlaps the actor's body. */
    public final boolean canReach(final Actor actor, final int range) {
        this.computeBounds(2, Actor.rectA);
        if (Actor.rectA[2] <= Actor.rectA[0]) {
            this.computeBounds(1, Actor.rectA);
        }
        Actor.rectA[0] -= range;
        Actor.rectA[2] += range;
        actor.computeBounds(1, Actor.rectB);
        return Images.overlaps(Actor.rectA, Actor.rectB);
    }

    public final void hitHero(final Hero hero) {
        hero.applyDamage(this, 10);
    }

    /** Spawns an unbound shell with the kind and step at (x, y) px, facing left when flipped. */
    public final Actor spawnEffect(final int kind, final int step, final boolean flip, final int x, final int y) {
        final Actor effect = GameCanvas.spawnActor(-1, true);
        if (effect != null) {
            final int anim = GameCanvas.sceneData[this.record + 6];
            effect.record = this.record;
            effect.kind = kind;
            effect.animIndex = anim >= 0 ? anim : this.animIndex;
            effect.drawLayer = this.drawLayer + 1;
            effect.flags = (flip ? 0x1 : 0) | 0x8 | SETUP | CONTROL;
            effect.posX = effect.homeX = x << 8;
            effect.posY = effect.homeY = y << 8;
            effect.dropSpeed = 0x400;
            effect.setFacing(effect.facing());
            effect.setStep(step);
            effect.init();
        }
        return effect;
    }

    public final int tickDelta() {
        return 1;
    }

    /** The current phase has lasted n ticks. */
    public final boolean isElapsed(final int n) {
        return this.delay >= n;
    }

    /** Another visible actor whose body this one touches. */
    public final boolean isTargetable(final Actor actor) {
        return actor != this && actor.testFlag(0x8) && this.isTouching(actor);
    }

    /**
     * Follows the line between two fixed-point points: -1 when a solid cell blocks it, else the
     * number of visible crates (kind 2) it passes, counted only when {@code crates} is set.
     */
    public final int traceSight(final int fx1, final int fy1, final int fx2, final int fy2, final boolean crates) {
        if (!Actor.lineClear(fx1 >> 8, fy1 >> 8, fx2 >> 8, fy2 >> 8)) {
            return -1;
        }
        int count = 0;
        for (int i = GameCanvas.firstActive; crates && i >= 0; i = GameCanvas.nextActor[i]) {
            final Actor actor = GameCanvas.actors[i];
            if (actor.kind == 2 && actor != this && actor.testFlag(0x8)) {
                actor.computeBounds(1, Actor.rectB);
                final int y = fy1 + (int)((long)(fy2 - fy1) * ((Actor.rectB[0] + Actor.rectB[2] << 7) - fx1) / (fx2 == fx1 ? 1 : fx2 - fx1)) >> 8;
                if ((Actor.rectB[0] << 8) < Math.max(fx1, fx2) && (Actor.rectB[2] << 8) > Math.min(fx1, fx2) && y >= Actor.rectB[1] && y < Actor.rectB[3]) {
                    ++count;
                }
            }
        }
        return count;
    }

    /** Kind 1: walks up to the hero and hits it on the frames that hit; dies at zero health. */
    public final void approach() {
        final Hero hero = GameCanvas.hero;
        if (this.testFlag(SETUP)) {
            this.clearFlag(SETUP);
            this.params[2] = this.readParam(16398);
            this.setStep(0);
        }
        else if (this.testFlag(HIT)) {
            this.clearFlag(HIT);
            this.setStep(3);
        }
        else if (this.step == 3) {
            if (this.testFlag(PLAYED)) {
                if (this.vitals[0] <= 0) {
                    this.finishAction(false);
                    this.setFlag(-2147483616);
                }
                else {
                    this.setStep(0);
                }
            }
        }
        else if (this.step == 2) {
            if (GameCanvas.animations[this.animIndex].hasFrame(this.step, this.frame) && this.lastFrame != this.frame && this.canReach(hero, this.params[2])) {
                this.hitHero(hero);
            }
            if (this.testFlag(PLAYED)) {
                this.setStep(0);
            }
        }
        else if (!hero.hidden && !Actor.playerDead) {
            this.assignTarget(hero);
            if (Actor.heroInRange) {
                this.setStep(2);
            }
            else if (this.step != 1) {
                this.setStep(1);
            }
        }
        else if (this.step != 0) {
            this.setStep(0);
        }
    }
}
