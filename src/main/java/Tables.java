/** Lookup tables. */
public final class Tables {
    /**
     * Hero phase to animation steps; entry 0 is the step the phase starts with. Phase 3 holds the
     * three steps of the attack combo, phase 8 the knock-down (entry 7: lying on the ground).
     */
    public static final int[][] animTable = new int[46][];

    static {
        for (int i = 0; i < Tables.animTable.length; ++i) {
            Tables.animTable[i] = new int[] { 0 };
        }
        Tables.animTable[Hero.CROUCH] = new int[] { 5 };
        Tables.animTable[Hero.RUN] = new int[] { 2 };
        Tables.animTable[Hero.ATTACK] = new int[] { 6, 7, 8 };
        Tables.animTable[Hero.WALK] = new int[] { 1 };
        Tables.animTable[Hero.JUMP] = new int[] { 3 };
        Tables.animTable[Hero.FALL] = new int[] { 4 };
        Tables.animTable[Hero.RUN_ATTACK] = new int[] { 9 };
        Tables.animTable[Hero.KNOCKED] = new int[] { 11, 11, 11, 11, 11, 11, 11, 12 };
        Tables.animTable[Hero.ROLL] = new int[] { 10 };
        Tables.animTable[Hero.ROPE] = new int[] { 13 };
        Tables.animTable[Hero.DEVICE] = new int[] { 14 };
        Tables.animTable[Hero.DOOR] = new int[] { 15 };
    }
}
