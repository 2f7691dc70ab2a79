/*
 * Checks that reaching the level 1 exit loads level 2 and raises maxLevel to 2. It then checks
 * that a restarted emulator reads maxLevel and savedLevel back from storage. The second test
 * depends on the first having run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The exit, the unlocked levels kept in the record store, and the ending. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @Test
    public void a_theExitLoadsTheNextLevelAndUnlocksIt() throws Exception {
        Play.newGame();
        Play.serially(new Runnable() {
            public void run() { GameCanvas.maxLevel = 1; }
        });
        Play.heroAt(1880, 272);
        // Through state 3 and then state 4: the next level loads and then plays.
        Play.state(3);
        Play.state(4);
        assertEquals(1, GameCanvas.level);
        assertEquals(2, GameCanvas.maxLevel);
        assertEquals(960, Screen.mapHeight);
    }

    @Test
    public void b_progressIsReadBackAfterARestart() throws Exception {
        // The restarted game's classes come from the returned loader, so its fields are read by
        // reflection rather than through GameCanvas.
        ClassLoader game = Emulator.restart();
        final Class<?> canvas = game.loadClass("GameCanvas");
        Play.until(new Play.Check() {
            public boolean ok() {
                try { return canvas.getField("state").getInt(null) == 2; } catch (Exception e) { return false; }
            }
        });
        assertEquals(2, canvas.getField("maxLevel").getInt(null));
        assertEquals(1, canvas.getField("savedLevel").getInt(null));
    }
}
