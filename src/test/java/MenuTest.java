/*
 * Drives the main menu with arrow and number keys and checks where the cursor lands and which
 * screens its items open. Each test first waits for the menu and resets maxLevel and the cursor
 * through lockLevels. lockLevels runs on the event thread, so the change falls between two frames.
 * As the presses show, the cursor items run from 0 to 6 and wrap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static void lockLevels() throws Exception {
        Play.state(2);
        Play.serially(new Runnable() {
            public void run() {
                GameCanvas.maxLevel = 1;
                GameCanvas.menuCursor = 0;
            }
        });
    }

    @Test
    public void a_stepsWrapAndSkipContinueWhileOneLevelIsOpen() throws Exception {
        lockLevels();
        // With one level open, RIGHT from 0 skips item 1, continue, and lands on 2.
        Emulator.press(Play.RIGHT);
        assertEquals(2, GameCanvas.menuCursor);
        Emulator.press(Play.UP);
        assertEquals(0, GameCanvas.menuCursor);
        // LEFT and UP step back, RIGHT and DOWN step forward; going back from 0 wraps to 6, and
        // going forward from 6 wraps to 0.
        Emulator.press(Play.LEFT);
        assertEquals(6, GameCanvas.menuCursor);
        Emulator.press(Play.DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        Play.serially(new Runnable() {
            public void run() { GameCanvas.maxLevel = 2; }
        });
        // Once two levels are open, RIGHT stops on continue.
        Emulator.press(Play.RIGHT);
        assertEquals(1, GameCanvas.menuCursor);
        // Leaves one level open for the tests that follow.
        lockLevels();
        assertEquals("", Emulator.errors());
    }

    @Test
    public void b_hiddenSequenceTogglesAllLevels() throws Exception {
        lockLevels();
        boolean before = GameCanvas.unlockAll;
        Emulator.press('*', '#', '*', '#');
        assertEquals(!before, GameCanvas.unlockAll);
        // A wrong key in the middle starts the sequence over, so these six keys leave the flag
        // alone; the next '#' completes a fresh '*', '#', '*', '#' and toggles it back.
        Emulator.press('*', '#', '1', '*', '#', '*');
        assertEquals(!before, GameCanvas.unlockAll);
        Emulator.press('#');
        assertEquals(before, GameCanvas.unlockAll);
    }

    @Test
    public void c_moreGamesOpensTheJadUrl() throws Exception {
        lockLevels();
        Emulator.urls.clear();
        // RIGHT from 0 reaches item 2; FIRE on it asks the platform to open a link while the menu
        // stays in state 2.
        Emulator.press(Play.RIGHT, Play.FIRE);
        Play.until(new Play.Check() {
            public boolean ok() { return Emulator.urls.size() == 1; }
        });
        assertEquals("http://localhost:8080/more", Emulator.urls.get(0));
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void d_helpTurnsPagesAndBackReturns() throws Exception {
        lockLevels();
        // Four steps back from 0 land on item 3, help.
        Emulator.press(Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT, Play.FIRE);
        Play.state(9);
        Emulator.press(Play.RIGHT);
        assertEquals(1, GameCanvas.scrollPage);
        Emulator.press(Play.RIGHT);
        // Help has two pages; RIGHT on the last page stays there.
        assertEquals(1, GameCanvas.scrollPage);
        Emulator.press(Play.LEFT);
        assertEquals(0, GameCanvas.scrollPage);
        Emulator.press(Play.BACK);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void e_aboutScrollsAndLoops() throws Exception {
        lockLevels();
        Emulator.press(Play.LEFT, Play.LEFT, Play.LEFT, Play.FIRE);
        Play.state(10);
        int start = GameCanvas.idleTicks;
        Emulator.frames(5);
        assertTrue(GameCanvas.idleTicks > start);
        Play.serially(new Runnable() {
            // Pushing the scroll counter to 200 shows that it wraps below 50 while the about
            // screen stays open.
            public void run() { GameCanvas.idleTicks = 200; }
        });
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.idleTicks < 50; }
        });
        assertEquals(10, GameCanvas.state);
        Emulator.press(Play.BACK);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void f_settingsToggleTheDifficulty() throws Exception {
        lockLevels();
        // Two steps back reach item 5, settings; each OK flips hardMode and switches difficulty
        // between 0 and 1.
        Emulator.press(Play.LEFT, Play.LEFT, Play.FIRE);
        Play.state(11);
        boolean hard = GameCanvas.hardMode;
        Emulator.press(Play.OK);
        assertEquals(!hard, GameCanvas.hardMode);
        assertEquals(hard ? 0 : 1, GameCanvas.difficulty);
        Emulator.press(Play.OK);
        assertEquals(hard ? 1 : 0, GameCanvas.difficulty);
        Emulator.press(Play.BACK);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void g_exitConfirmsThenSaysGoodbye() throws Exception {
        lockLevels();
        Emulator.press(Play.LEFT, Play.FIRE);
        Play.state(12);
        Emulator.press(Play.BACK);
        assertEquals(2, GameCanvas.state);
        // Item 6, then FIRE, then OK confirms the exit and reaches the goodbye screen, state 100.
        Emulator.press(Play.LEFT, Play.FIRE, Play.OK);
        Play.state(100);
        Emulator.urls.clear();
        Emulator.press(Play.BACK);
        Play.until(new Play.Check() {
            public boolean ok() { return Emulator.urls.size() == 1; }
        });
        assertEquals("http://localhost:8080/more", Emulator.urls.get(0));
        Emulator.press(Play.OK);
        // After the goodbye screen's OK, the emulator stops running.
        Play.until(new Play.Check() {
            public boolean ok() { return !Emulator.running(); }
        });
        assertFalse(Emulator.running());
    }
}
