/*
 * Checks, in name order on one running game of level index 1, how each kind of object on that
 * level acts on the hero. Each test moves the hero to a spot on one of the four floors F1 to F4
 * and then waits on game statics. A test often starts where the one before left the level: e uses
 * the door on F2, f uses the platform and crate between F3 and F4, and i returns to F3. Actors are
 * looked up by their index through Play.actor and Play.spawned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The kinds met on level 2, and the hero's side of each. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KindsLevel2Test {
    /**
     * Floor heights in pixels, 160 apart; tests compare them with posY >> 8.
     */
    private static final int F1 = 144, F2 = 304, F3 = 464, F4 = 624;

    @Test
    public void a_kind11_captionHoldsTheHeroUntilItsKey() throws Exception {
        Play.level(1);
        Play.heroAt(90, F1);
        Play.until(new Play.Check() {
            public boolean ok() { return Hero.captionWaiting; }
        });
        // While captionWaiting is set, five frames of RIGHT leave x at 90. FIRE clears the wait,
        // and 15 more frames of RIGHT move the hero on.
        Play.hold(Play.RIGHT, 5);
        assertEquals(90, GameCanvas.hero.posX >> 8);
        Emulator.press(Play.FIRE);
        assertFalse(Hero.captionWaiting);
        Play.hold(Play.RIGHT, 15);
        assertTrue(GameCanvas.hero.posX >> 8 > 90);
    }

    @Test
    public void b_kind07_zoneLocksTheCamera() throws Exception {
        Play.heroAt(176, F1);
        Emulator.frames(2);
        // At x 176 the target is the floor itself. At x 300, 160 px lower (y 304), the lock zone
        // keeps the target at F1 + 120 = 264.
        assertEquals(F1, GameCanvas.cameraTargetY);
        Play.heroAt(300, F1 + 160);
        Emulator.frames(2);
        assertEquals(F1 + 120, GameCanvas.cameraTargetY);
    }

    @Test
    public void c_kind20_zoneShakesTheScreen() throws Exception {
        Play.heroAt(340, F2);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.shakeActive; }
        });
        // Math.abs lets the check pass with either sign of the offset.
        assertEquals(3, Math.abs(GameCanvas.shakeOffset));
    }

    @Test
    public void d_kind05_spawnerReleasesItsActors() throws Exception {
        Play.heroAt(370, F2);
        // Actor 5 stays at x 210 for 100 frames, and gets flag 0x8 together with actor 6 only
        // after the hero moves to x 140.
        Play.spawned(5);
        Emulator.frames(100);
        assertEquals(210, Play.actor(5).posX >> 8);
        Play.heroAt(140, F2);
        Play.until(new Play.Check() {
            public boolean ok() {
                return Play.actor(5) != null && Play.actor(5).testFlag(0x8) && Play.actor(6) != null && Play.actor(6).testFlag(0x8);
            }
        });
    }

    @Test
    public void e_kind05_doorTakesTheHeroToAnotherPoint() throws Exception {
        Play.heroAt(100, F2);
        // Four frames of LEFT from x 100 reach the door. The hero leaves the DOOR phase at x 40 on
        // F3, one floor down.
        Play.hold(Play.LEFT, 4);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase == Hero.DOOR; }
        });
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase != Hero.DOOR; }
        });
        assertEquals(40, GameCanvas.hero.posX >> 8);
        assertEquals(F3, GameCanvas.hero.posY >> 8);
    }

    @Test
    public void f_kind02_17_crateCarriesTheHeroFallsWithThePlatformAndCrushes() throws Exception {
        final Actor crate = Play.spawned(11);
        Play.until(new Play.Check() {
            // A hero dropped 40 px above F3 settles at F3 - 32, 32 px higher than the floor, on
            // the crate.
            public boolean ok() { return Play.actor(12).step == 9; }
        });
        Play.heroAt(144, F3 - 40);
        Emulator.frames(5);
        assertEquals(F3 - 32, GameCanvas.hero.posY >> 8);
        final Actor platform = Play.actor(10);
        Play.until(new Play.Check() {
            public boolean ok() { return crate.phase == 2; }
        });
        // zoneAt takes fixed point with 12 bits to a 16 px cell: 160 << 8 >> 12 = 10 and 470 << 8
        // >> 12 = 29, so this is cell (10, 29), which reads -1 once the crate is in phase 2.
        assertEquals(-1, Screen.zoneAt(160 << 8, 470 << 8));
        final Actor victim = Play.spawned(13);
        Play.until(new Play.Check() {
            public boolean ok() { return victim.vitals[0] <= 0; }
        });
        Play.until(new Play.Check() {
            // The platform is back in phase 0 at y F3 + 16 = 480. The crate ends in phase 3 at F4
            // = 624, and cell (10, 29) is solid again.
            public boolean ok() { return platform.phase == 0 && platform.posY >> 8 == F3 + 16; }
        });
        Play.until(new Play.Check() {
            public boolean ok() { return crate.phase == 3; }
        });
        assertEquals(F4, crate.posY >> 8);
        assertTrue(Screen.zoneAt(160 << 8, 470 << 8) != -1);
    }

    @Test
    public void g_kind14_ropeIsGrabbedClimbedAndLeft() throws Exception {
        Play.heroAt(224, 600);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase == Hero.ROPE; }
        });
        // ropeHold grows while DOWN is held, and RIGHT moves the hero along x. FIRE lets go, and
        // he lands standing below y 600.
        int hold = GameCanvas.hero.ropeHold;
        Play.hold(Play.DOWN, 20);
        assertTrue(GameCanvas.hero.ropeHold > hold);
        Play.hold(Play.RIGHT, 5);
        assertTrue(GameCanvas.hero.posX >> 8 > 224);
        Emulator.press(Play.FIRE);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.phase == Hero.STAND; }
        });
        assertTrue(GameCanvas.hero.posY >> 8 > 600);
    }

    @Test
    public void h_kind05_leverOpensItsGate() throws Exception {
        Play.heroAt(300, F4);
        // One FIRE press at x 300 on F4 puts the hero in the DEVICE phase, brings actor 17 to step
        // 1 and actor 16 to step 12 or more.
        Emulator.press(Play.FIRE);
        assertEquals(Hero.DEVICE, GameCanvas.hero.phase);
        assertEquals(1, Play.actor(17).step);
        assertTrue(Play.actor(16).step >= 12);
    }

    @Test
    public void i_kind18_rockFallsHitsAndResets() throws Exception {
        // Health is reset to 100, so the rock's hit shows as a drop. Moving the hero away to x 250
        // lets the rock return to step 0 at homeY; posY and homeY are compared in raw fixed point.
        Play.health(100);
        Play.heroAt(300, F3);
        final Actor rock = Play.spawned(14);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[0] < 100; }
        });
        Play.heroAt(250, F3);
        Play.until(new Play.Check() {
            public boolean ok() { return rock.step == 0 && rock.posY == rock.homeY; }
        });
        // Empty means nothing was logged since the MIDlet restarted for this class.
        assertEquals("", Emulator.errors());
    }
}
