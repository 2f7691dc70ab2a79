/*
 * Checks the hero's response to key presses: walking and running, jumping onto a ledge, rolling
 * and attack combos, and crouching. It also checks the health bar drawn near the top left. Tests
 * run in name order in the one game the first test starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The hero answers the keys the help text names; the camera and the health bar follow. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Hero position in pixels; posX and posY carry eight fraction bits.
     */
    private static int x() { return GameCanvas.hero.posX >> 8; }
    private static int y() { return GameCanvas.hero.posY >> 8; }

    @Test
    public void a_walksAndRunsAndTheCameraFollows() throws Exception {
        Play.newGame();
        Play.hold(Play.RIGHT, 10);
        // Ten frames of walking from x 40 move the hero 15 to 25 px.
        assertTrue(x() >= 55 && x() <= 65);
        assertEquals(Hero.STAND, GameCanvas.hero.phase);
        Play.heroAt(300, 272);
        int from = x();
        // A tap before the hold makes the hero run, covering at least 40 px in ten frames.
        Emulator.press(Play.RIGHT);
        Play.hold(Play.RIGHT, 10);
        assertTrue(x() - from >= 40);
        assertEquals(Hero.STAND, GameCanvas.hero.phase);
        Emulator.frames(10);
        assertTrue(GameCanvas.cameraX > 100);
    }

    @Test
    public void b_jumpsOntoTheLedgeAndStopsAtItsWall() throws Exception {
        Play.heroAt(560, 272);
        Play.hold(Play.RIGHT, 20);
        // Walking alone stops short of 590, against the ledge wall.
        assertTrue(x() < 590);
        Emulator.press(Play.UP);
        Play.hold(Play.RIGHT, 14);
        Emulator.frames(10);
        // A jump while holding RIGHT lands on the ledge top at y 240.
        assertEquals(240, y());
        assertEquals(Hero.STAND, GameCanvas.hero.phase);
    }

    @Test
    public void c_rollsAndAttacksInACombo() throws Exception {
        Play.heroAt(400, 272);
        // Key '9' starts a roll.
        Emulator.press('9');
        Emulator.frames(2);
        assertEquals(Hero.ROLL, GameCanvas.hero.phase);
        Emulator.frames(10);
        assertTrue(x() > 420);
        Emulator.press(Play.FIRE);
        assertEquals(6, GameCanvas.hero.step);
        Emulator.frames(3);
        // Three FIRE presses three frames apart chain the attack up to step 8.
        Emulator.press(Play.FIRE);
        Emulator.frames(3);
        Emulator.press(Play.FIRE);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.step == 8; }
        });
        Play.state(4);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase == Hero.STAND; }
        });
        // Tapping RIGHT and then holding it puts the hero in RUN; FIRE while running gives
        // RUN_ATTACK.
        Emulator.press(Play.RIGHT);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Play.RIGHT);
        Emulator.frames(3);
        assertEquals(Hero.RUN, GameCanvas.hero.phase);
        Emulator.press(Play.FIRE);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Play.RIGHT);
        assertEquals(Hero.RUN_ATTACK, GameCanvas.hero.phase);
    }

    @Test
    public void d_crouchingHidesAndShrinksTheHero() throws Exception {
        final int[] top = new int[1];
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Play.DOWN);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase == Hero.CROUCH; }
        });
        // The bounds are taken and kept while the hero crouches, since the comparison comes after
        // the key is released.
        GameCanvas.hero.computeBounds(1, Actor.rectA);
        top[0] = Actor.rectA[1];
        assertTrue(GameCanvas.hero.hidden);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Play.DOWN);
        Emulator.frames(2);
        // The crouched box top is 16 px above the feet.
        assertEquals(y() - 16, top[0]);
    }

    @Test
    public void e_theHealthBarShowsTheHealth() throws Exception {
        Play.health(50);
        Emulator.frames(2);
        // At half health the bar's fill colour shows at x 40 of row 9 but not at x 60.
        assertEquals(34816, Emulator.screen().getRGB(40, 9) & 0xFFFFFF);
        assertTrue((Emulator.screen().getRGB(60, 9) & 0xFFFFFF) != 34816);
        assertEquals("", Emulator.errors());
    }
}
