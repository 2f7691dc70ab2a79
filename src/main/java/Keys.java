/**
 * Key state as bits. The canvas writes held keys into {@link #state}; {@link #apply} records the
 * keys newly pressed, and {@link #update} makes them this frame's presses.
 */
public final class Keys {
    /**
     * Each key is one bit, so several held keys can be combined in one int; mapKey also returns
     * the unnamed bits 16, 32, 256, 512 and 1024.
     */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int ROLL_LEFT = 64;
    public static final int ROLL_RIGHT = 128;
    public static final int RIGHT_SOFT = 4096;
    public static final int LEFT_SOFT = 8192;
    public static final int FIRE = 16384;
    public static int state;
    /**
     * The state passed to the last apply call, which lets apply tell a new press from a key that
     * is still held.
     */
    private static int held;
    private static int recorded;
    private static int pressed;

    /**
     * The codes 48 to 57, 42 and 35 are the MIDP digit, star and pound keys; several keys share a
     * bit, and any other code gives 0, which adds no bit.
     */
    public static final int mapKey(final int keyCode) {
        switch (keyCode) {
            case -1: case 50: return UP;
            case -2: case 56: return DOWN;
            case -3: case 52: return LEFT;
            case -4: case 54: return RIGHT;
            case -5: case 53: return FIRE;
            case -6: return LEFT_SOFT;
            case -7: return RIGHT_SOFT;
            case 49: return 16;
            case 51: return 32;
            case 55: return ROLL_LEFT;
            case 57: return ROLL_RIGHT;
            case 42: return 256;
            case 35: return 512;
            case 48: return 1024;
            default: return 0;
        }
    }

    /**
     * Only bits that were not already held are recorded: held UP (1) and then UP|FIRE (16385)
     * gives 16385 & ~1 = 16384, so only FIRE is recorded. The OR keeps a press that is released
     * before update runs.
     */
    public static final void apply(final int state) {
        Keys.recorded |= state & ~Keys.held;
        Keys.held = state;
    }

    /**
     * Each recorded press counts as pressed for exactly one update.
     */
    public static final void update() {
        Keys.pressed = Keys.recorded;
        Keys.recorded = 0;
    }

    public static final boolean isPressed(final int mask) {
        return (Keys.pressed & mask) != 0;
    }

    public static final boolean anyPressed() {
        return Keys.pressed != 0;
    }

    /**
     * held is left alone, so a key still held is not reported again until it is released and
     * pressed anew.
     */
    public static final void reset() {
        Keys.pressed = 0;
        Keys.recorded = 0;
    }
}
