/*
 * Checks on level 1 that each actor kind behaves as its test name says. Each test puts the hero
 * near a scene actor's spawn point and waits, through the Play helpers, for a move, a hit, a
 * spawned effect or a flag. Methods run in name order, and only the first starts a new game, so
 * each later test begins from the level and actors the earlier ones left. Actor positions carry
 * eight fraction bits, so a right shift by 8 gives the pixels Play.heroAt takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The kinds met on level 1 do what their think() says. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KindsTest {
    /**
     * Ground height in pixels on level 1; LevelTest sees the hero start and stay at this y.
     */
    private static final int G = 272;

    /**
     * Sees a hit only if health was 100 before, as Play.health(100) sets it; with less health it
     * returns at once, with no hit.
     */
    private static void hurt() throws Exception {
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[0] < 100; }
        });
    }

    /** An unbound shell of the kind and step, i.e. a spawned effect, or null. */
    private static Actor effect(int kind, int step) {
        // Walks the linked list of active shells: firstActive is the head, nextActor[i] gives the
        // next index, and a negative index ends the list.
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor a = GameCanvas.actors[i];
            // A negative spriteIndex marks a shell with no scene actor bound to it; the first
            // match in list order is returned.
            if (a.spriteIndex < 0 && a.kind == kind && a.step == step) return a;
        }
        return null;
    }

    @Test
    public void kind01_walksToTheHeroAndHits() throws Exception {
        Play.newGame();
        Play.heroAt(170, G);
        final Actor walker = Play.spawned(2);
        final int from = walker.posX;
        Emulator.frames(5);
        // Five frames after spawning the walker's x has dropped, so it moves left toward the hero
        // at 170.
        assertTrue(walker.posX < from);
        hurt();
        assertEquals(2, walker.step);
    }

    @Test
    public void kind03_trapStrikesTheHero() throws Exception {
        // Full health and no invulnerable ticks, so the first strike counts and hurt() can detect
        // it.
        Play.health(100);
        Play.heroAt(750, G);
        hurt();
        // One trap strike costs 20: 100 becomes 80.
        assertEquals(80, GameCanvas.hero.vitals[0]);
        assertEquals(Hero.KNOCKED, GameCanvas.hero.phase);
    }

    @Test
    public void kind10_pickupsHealAndPowerAndAreGone() throws Exception {
        // With health at 40 and power at 0, both pickups show their effect: the first raises
        // health from 40 to 90, a gain of 50, and the second fills power to 100.
        Play.health(40);
        GameCanvas.hero.vitals[1] = 0;
        Play.heroAt(640, 240);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[0] == 90; }
        });
        Play.heroAt(670, 240);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[1] == 100; }
        });
        Play.until(new Play.Check() {
            public boolean ok() { return Play.actor(5).drawLayer < 0; }
        });
        // 0x20 is the same bit LevelTest reads in the scene data of a defeated actor that must not
        // spawn again.
        assertTrue(Play.actor(5).testFlag(0x20));
    }

    @Test
    public void kind11_captionPopsUpGoesAndShowsAgain() throws Exception {
        for (int i = 0; i < 2; ++i) {
            Play.heroAt(100, G);
            Play.until(new Play.Check() {
                public boolean ok() { return GameCanvas.popupShown; }
            });
            // Only the first two characters of caption 0 and of the first popup line are compared.
            assertEquals(Resources.captions[0].substring(0, 2), GameCanvas.popupText[0].substring(0, 2));
            Play.until(new Play.Check() {
                public boolean ok() { return !GameCanvas.popupShown; }
            });
            // Moving far off lets scene actor 1 despawn, so the next round spawns it afresh.
            Play.heroAt(500, G);
            Play.until(new Play.Check() {
                public boolean ok() { return Play.actor(1) == null; }
            });
        }
    }

    @Test
    public void kind12_fightersPatrolWatchAndStrikeInTheirModes() throws Exception {
        Play.health(100);
        Play.heroAt(420, G);
        final Actor patrol = Play.spawned(4);
        final int[] range = { patrol.posX >> 8, patrol.posX >> 8 };
        for (int i = 0; i < 60; ++i) {
            Emulator.frames(1);
            range[0] = Math.min(range[0], patrol.posX >> 8);
            range[1] = Math.max(range[1], patrol.posX >> 8);
        }
        // Over 60 frames the patrol covers more than 40 px and stays between x 470 and 570.
        assertTrue(range[1] - range[0] > 40);
        assertTrue(range[0] >= 470 && range[1] <= 570);
        Play.heroAt(1560, G);
        final Actor guard = Play.spawned(15);
        assertEquals(6, guard.step);
        Play.health(100);
        Play.heroAt(1540, G);
        Play.until(new Play.Check() {
            public boolean ok() { return guard.step == 10; }
        });
        assertEquals(1580, guard.posX >> 8);
        Play.heroAt(1640, G);
        final Actor watcher = Play.spawned(17);
        assertEquals(15, watcher.step);
        Play.health(100);
        Play.heroAt(1745, G);
        hurt();
        Play.heroAt(1420, G);
        final Actor striker = Play.spawned(14);
        Play.health(100);
        Play.until(new Play.Check() {
            public boolean ok() { return striker.phase == 2; }
        });
        assertEquals(12, striker.step);
    }

    @Test
    public void kind13_shooterFiresAProjectileThatHits() throws Exception {
        Play.health(100);
        Play.heroAt(900, G);
        Play.until(new Play.Check() {
            public boolean ok() { return effect(13, 17) != null; }
        });
        Actor shot = effect(13, 17);
        assertTrue(shot.velX < 0);
        hurt();
        // A projectile hit costs 10: 100 becomes 90.
        assertEquals(90, GameCanvas.hero.vitals[0]);
    }

    @Test
    public void kind15_periodicAttackerStrikesInTurn() throws Exception {
        Play.health(100);
        Play.heroAt(1185, G);
        hurt();
        assertEquals(1, Play.actor(11).step % 2);
    }

    @Test
    public void kind16_turretShotsFlyAndHit() throws Exception {
        Play.health(100);
        Play.heroAt(1050, G);
        Play.until(new Play.Check() {
            public boolean ok() { return effect(16, 2) != null; }
        });
        final Actor shot = effect(16, 2);
        final int from = shot.posX;
        Emulator.frames(3);
        assertTrue(shot.posX < from);
        hurt();
    }

    @Test
    public void kind19_containerBreaksAndDropsAPickup() throws Exception {
        Play.heroAt(815, G);
        final Actor box = Play.spawned(8);
        Emulator.press(Play.FIRE);
        Play.until(new Play.Check() {
            // The drop is an unbound kind 10 shell in step 2, the same kind as the healing
            // pickups; it appears once the box breaks.
            public boolean ok() { return effect(10, 2) != null; }
        });
        assertTrue(box.testFlag(0x20));
        Play.health(50);
        Actor pickup = effect(10, 2);
        Play.heroAt(pickup.posX >> 8, G);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.hero.vitals[0] == 60; }
        });
    }

    @Test
    public void kinds04_06_09_standStill() throws Exception {
        int[] ids = { 12, 13, 16 };
        int[] hero = { 1330, 1330, 1640 };
        for (int i = 0; i < 3; ++i) {
            Play.heroAt(hero[i], G);
            Actor still = Play.spawned(ids[i]);
            int x = still.posX;
            Emulator.frames(10);
            assertEquals(x, still.posX);
            // Expected kinds by id: 12 is kind 9, 13 is kind 6 and 16 is kind 4, matching the test
            // name.
            assertEquals(ids[i] == 16 ? 4 : ids[i] == 12 ? 9 : 6, still.kind);
        }
        assertEquals("", Emulator.errors());
    }
}
