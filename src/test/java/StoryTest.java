/*
 * Moves the hero through two exits using the Play helpers and checks the ending's counters and
 * first popup line. It then sets the idle counter before waiting for state 2, and fails on any
 * emulator error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Finishing the last level scrolls the ending, then the main menu returns. */
@RunWith(EmulatorRunner.class)
public class StoryTest {
    @Test
    public void lastExitShowsTheEndingThenTheMenu() throws Exception {
        Play.level(1);
        Play.heroAt(360, 784);
        // Polls until both conditions hold at once, so the next hero placement happens on level
        // two.
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.state == 4 && GameCanvas.level == 2; }
        });
        Play.heroAt(440, 224);
        Play.state(7);
        // Reaching the ending has raised the level cap to three.
        assertEquals(3, GameCanvas.maxLevel);
        assertTrue(GameCanvas.popupLines[0].startsWith("达芬奇"));
        Emulator.frames(5);
        Play.serially(new Runnable() {
            public void run() { GameCanvas.idleTicks = 150; }
        });
        Play.state(2);
        assertEquals("", Emulator.errors());
    }
}
