/*
 * Checks the pause menu and the screens it opens and returns from. The pause opens from the right
 * soft key, or from hideNotify when the game leaves the screen. Tests share state and run in name
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The pause menu, from the right soft key or from leaving the game. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @Test
    public void a_rightSoftKeyPausesAndResumes() throws Exception {
        Play.newGame();
        Emulator.press(Play.OK);
        Play.state(6);
        Emulator.press(Play.FIRE);
        Play.state(4);
    }

    @Test
    public void b_helpAndAboutReturnToThePause() throws Exception {
        Play.heroAt(100, 272);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.popupShown; }
        });
        Emulator.press(Play.OK);
        Play.state(6);
        // Two steps down in the pause menu reach help, state 9; BACK returns to the pause, not to
        // the main menu.
        Emulator.press(Play.DOWN, Play.DOWN, Play.FIRE);
        Play.state(9);
        assertEquals("按键提示", GameCanvas.popupLines[0]);
        Emulator.press(Play.BACK);
        Play.state(6);
        // One step up from help reaches about, state 10.
        Emulator.press(Play.UP, Play.FIRE);
        Play.state(10);
        Emulator.press(Play.BACK);
        Play.state(6);
        Emulator.press(Play.FIRE);
        Play.state(4);
    }

    @Test
    public void c_leavingTheGameOpensThePause() throws Exception {
        Play.serially(new Runnable() {
            // hideNotify is called on the event thread, as the platform does when the game is
            // hidden.
            public void run() { ((GameCanvas) Emulator.current()).hideNotify(); }
        });
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void d_backToTheMenuDropsTheLevelAndANewGameStarts() throws Exception {
        Emulator.press(Play.DOWN, Play.FIRE);
        Play.state(2);
        // Going back to the main menu clears the level's scene data.
        assertNull(GameCanvas.sceneData);
        Play.newGame();
        assertEquals(40, GameCanvas.hero.posX >> 8);
        // A caption cut short by leaving the game shows again in the next one.
        for (int i = 0; i < 2; ++i) {
            Play.heroAt(100, 272);
            // Event flag 10 is set while the caption shows; each round then leaves the game at
            // once and starts a new one.
            Play.until(new Play.Check() {
                public boolean ok() { return GameCanvas.getEventFlags()[10] > 0; }
            });
            Emulator.press(Play.OK);
            Play.state(6);
            Emulator.press(Play.DOWN, Play.FIRE);
            Play.state(2);
            Play.newGame();
        }
        assertEquals("", Emulator.errors());
    }
}
