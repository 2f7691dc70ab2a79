import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Finishing the last level scrolls the ending, then the main menu returns (job 15). */
@RunWith(EmulatorRunner.class)
public class StoryTest {
    @Test
    public void lastExitShowsTheEndingThenTheMenu() throws Exception {
        Play.level(2);
        Play.heroAt(440, 224);
        Play.state(7);
        assertEquals(3, GameCanvas.maxLevel);
        Emulator.frames(5);
        Play.serially(new Runnable() {
            public void run() { GameCanvas.idleTicks = 150; }
        });
        Play.state(2);
        assertEquals("", Emulator.errors());
    }
}
