import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Plays the game for the tests: keys as a player presses them, waits on what the game shows. */
public final class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, OK = -7;

    public interface Check { boolean ok(); }

    private Play() { }

    public static void until(final Check check) throws Exception {
        Emulator.waitFor(30000, new Emulator.Cond() {
            public boolean ok() { return check.ok(); }
        });
    }

    public static void state(final int state) throws Exception {
        until(new Check() {
            public boolean ok() { return GameCanvas.state == state; }
        });
    }

    /** Holds a key down for n frames, then lets it go. */
    public static void hold(int key, int n) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Emulator.frames(n);
        display.keyReleased(key);
        Emulator.frames(1);
    }

    /** Runs r between two frames, on the emulator's event thread. */
    public static void serially(final Runnable r) throws Exception {
        final boolean[] done = new boolean[1];
        CMIDlet.display.callSerially(new Runnable() {
            public void run() { r.run(); done[0] = true; }
        });
        until(new Check() {
            public boolean ok() { return done[0]; }
        });
    }

    /** From the main menu: new game, until level 1 plays and its fade-in is over. */
    public static void newGame() throws Exception {
        state(2);
        Emulator.press(FIRE);
        state(4);
        Emulator.frames(14);
    }

    /** From the main menu, through continue: unlocks the levels and plays level n (0-based). */
    public static void level(final int n) throws Exception {
        state(2);
        serially(new Runnable() {
            public void run() { GameCanvas.maxLevel = Math.max(GameCanvas.maxLevel, n + 1); }
        });
        Emulator.press(RIGHT, FIRE);
        state(13);
        for (int i = 0; i < n; ++i) Emulator.press(DOWN);
        Emulator.press(FIRE);
        until(new Check() {
            public boolean ok() { return GameCanvas.state == 4 && GameCanvas.level == n; }
        });
        Emulator.frames(14);
    }

    /** Puts the hero at (x, y) px, standing, and lets the camera catch up. */
    public static void heroAt(final int x, final int y) throws Exception {
        serially(new Runnable() {
            public void run() {
                GameCanvas.hero.posX = x << 8;
                GameCanvas.hero.posY = y << 8;
                GameCanvas.hero.reset();
                GameCanvas.updateCamera(false);
            }
        });
        Emulator.frames(2);
    }

    /** Sets the hero's health, with no invulnerable time left. */
    public static void health(final int value) throws Exception {
        serially(new Runnable() {
            public void run() {
                GameCanvas.hero.vitals[0] = value;
                GameCanvas.hero.invulnerableTicks = 0;
            }
        });
    }

    /** On level 1: the hero, low on health, steps on the trap's spikes; waits for game over. */
    public static void dieOnTheTrap() throws Exception {
        health(5);
        heroAt(760, 272);
        state(8);
    }

    /** The live shell of scene actor id, or null while it is not spawned. */
    public static Actor actor(int id) {
        short slot = GameCanvas.actorSlots[id];
        return slot < 0 ? null : GameCanvas.actors[slot];
    }

    public static Actor spawned(final int id) throws Exception {
        until(new Check() {
            public boolean ok() { return actor(id) != null; }
        });
        return actor(id);
    }
}
