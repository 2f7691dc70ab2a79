/*
 * Drives combat through the emulator and checks the game's statics directly. The tests run in name
 * order and share one MIDlet, so each continues from the game the previous one left behind. a and
 * b fight on a new game, c and d die on the trap, and e changes the difficulty in the menu before
 * it plays again. checkpointThenDie sets the health that the checkpoint should keep, so c and e
 * can compare what a continue restores in each difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Hits both ways, death, game over and continue from the checkpoint in both difficulties. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /** Touches the checkpoint with the given health, then dies on the trap's spikes. */
    private static void checkpointThenDie(int healthAtCheckpoint) throws Exception {
        // The health is set before the checkpoint is touched, so the checkpoint sees 60. Normal
        // mode later restores 100, and hard mode restores this 60.
        Play.health(healthAtCheckpoint);
        Play.heroAt(380, 272);
        // Two frames let the game register the hero at x 380 before the trap kills him; the
        // continue tests expect him back at x 380.
        Emulator.frames(2);
        Play.dieOnTheTrap();
        assertEquals("你已经死亡", GameCanvas.popupLines[0]);
    }

    @Test
    public void a_enemyHitsHurtTheHeroOnceInItsInvulnerableTime() throws Exception {
        Play.newGame();
        Play.heroAt(230, 272);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[0] < 100; }
        });
        // One hit costs 10 of 100. The 20 frames that follow, while invulnerableTicks is above 0,
        // must cost nothing more.
        assertEquals(90, GameCanvas.hero.vitals[0]);
        assertTrue(GameCanvas.hero.invulnerableTicks > 0);
        Emulator.frames(20);
        assertEquals(90, GameCanvas.hero.vitals[0]);
    }

    @Test
    public void b_theHerosAttackHurtsTheEnemy() throws Exception {
        final Actor walker = Play.spawned(2);
        // posX is fixed point with 8 fraction bits, so >> 8 gives pixels; the hero is placed 20 px
        // left of walker 2, within reach of FIRE.
        Play.heroAt((walker.posX >> 8) - 20, 272);
        Emulator.press(Play.FIRE);
        Play.until(new Play.Check() {
            public boolean ok() { return walker.vitals[0] < 30; }
        });
        // One blow takes the walker from 30 to 20.
        assertEquals(20, walker.vitals[0]);
    }

    @Test
    public void c_continueInNormalModeRestartsAtTheCheckpointWithFullHealth() throws Exception {
        checkpointThenDie(60);
        assertEquals(0, GameCanvas.hero.vitals[0]);
        Emulator.press(Play.OK);
        Play.state(4);
        Emulator.frames(2);
        assertEquals(380, GameCanvas.hero.posX >> 8);
        assertEquals(100, GameCanvas.hero.vitals[0]);
    }

    @Test
    public void d_backFromGameOverReturnsToTheMenu() throws Exception {
        Play.dieOnTheTrap();
        Emulator.press(Play.BACK);
        Play.state(2);
    }

    @Test
    public void e_continueInHardModeKeepsTheHealthOfTheCheckpoint() throws Exception {
        // This key sequence leaves difficulty at 1. The menu cursor it moved is set back to 0, so
        // newGame starts from the first menu entry.
        Emulator.press(Play.LEFT, Play.LEFT, Play.FIRE, Play.OK, Play.BACK);
        assertEquals(1, GameCanvas.difficulty);
        Play.serially(new Runnable() {
            public void run() { GameCanvas.menuCursor = 0; }
        });
        Play.newGame();
        checkpointThenDie(60);
        Emulator.press(Play.OK);
        Play.state(4);
        Emulator.frames(2);
        assertEquals(380, GameCanvas.hero.posX >> 8);
        assertEquals(60, GameCanvas.hero.vitals[0]);
        // errors() was last cleared when the runner restarted the MIDlet, so "" here covers every
        // test in this class.
        assertEquals("", Emulator.errors());
    }
}
