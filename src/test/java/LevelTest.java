/*
 * Checks level loading from the game's data files. It also checks that scene actors spawn into
 * pooled shells when the view reaches them, are dropped when it leaves, and stay gone once
 * defeated. Tests run in name order on one shared game, so later ones start where earlier ones
 * stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Loading levels and the actor pool. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @Test
    public void a_newGameCountsTo100ThenPlaysLevel1FromTheShippedFiles() throws Exception {
        Play.state(2);
        Emulator.press(Play.FIRE);
        Play.state(3);
        int start = Emulator.frameCount();
        Play.state(4);
        // Getting from state 3 to state 4 takes at least 90 frames, the count to 100 named in the
        // test.
        assertTrue(Emulator.frameCount() - start >= 90);
        assertTrue(GameCanvas.getEventFlags()[2] > 0 || GameCanvas.idleTicks >= 12);
        assertEquals(3, GameCanvas.sceneCount);
        assertEquals(1920, Screen.mapWidth);
        assertEquals(320, Screen.mapHeight);
        for (int i = 0; i < GameCanvas.animationCount; ++i) {
            assertNotNull(GameCanvas.animations[i]);
        }
        assertEquals(19, GameCanvas.actorCount);
        assertEquals(1, GameCanvas.animCount);
        assertEquals(12, GameCanvas.animPartIds[0][0]);
        assertEquals(0, GameCanvas.actorSlots[0]);
        assertEquals(40, GameCanvas.hero.posX >> 8);
        assertEquals(272, GameCanvas.hero.posY >> 8);
        Emulator.frames(14);
        assertEquals(272, GameCanvas.hero.posY >> 8);
        // World pixels minus the camera give screen pixels; the point 10 px above the hero's feet
        // must show this colour.
        assertEquals(0x30C030, Emulator.screen().getRGB(40 - GameCanvas.cameraX, 272 - GameCanvas.cameraY - 10) & 0xFFFFFF);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void b_actorsComeToLifeInViewAndAreDroppedOutOfIt() throws Exception {
        assertNull(Play.actor(2));
        Play.heroAt(200, 272);
        Actor walker = Play.spawned(2);
        assertEquals(1, walker.kind);
        Play.heroAt(40, 272);
        Play.until(new Play.Check() {
            public boolean ok() { return Play.actor(2) == null; }
        });
    }

    @Test
    public void c_aDefeatedActorIsNotSpawnedAgain() throws Exception {
        Play.heroAt(200, 272);
        final Actor walker = Play.spawned(2);
        // Up to six rounds of standing 20 px left of the walker and firing, stopping once its
        // health reaches 0.
        for (int i = 0; i < 6 && walker.vitals[0] > 0; ++i) {
            Play.heroAt((walker.posX >> 8) - 20, 272);
            Emulator.press(Play.FIRE);
            Emulator.frames(10);
        }
        Play.until(new Play.Check() {
            public boolean ok() { return walker.drawLayer < 0; }
        });
        Play.heroAt(40, 272);
        Play.until(new Play.Check() {
            public boolean ok() { return Play.actor(2) == null; }
        });
        // Bit 0x20 of the third byte of actor 2's record in sceneData marks it as defeated, which
        // keeps it from spawning again.
        assertTrue((GameCanvas.sceneData[GameCanvas.actorOffsets[2] + 2] & 0x20) != 0);
        Play.heroAt(200, 272);
        Emulator.frames(5);
        assertNull(Play.actor(2));
    }

    @Test
    public void d_continueListsUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        // OK pauses play (state 6); DOWN then FIRE there goes back to the main menu.
        Emulator.press(Play.OK);
        Play.state(6);
        Emulator.press(Play.DOWN, Play.FIRE);
        Play.state(2);
        Play.serially(new Runnable() {
            public void run() { GameCanvas.maxLevel = 2; }
        });
        // With two levels open, RIGHT moves the menu cursor to continue, which opens the level
        // list, state 13.
        Emulator.press(Play.RIGHT, Play.FIRE);
        Play.state(13);
        Emulator.press(Play.BACK);
        Play.state(2);
        Play.level(1);
        assertEquals(384, Screen.mapWidth);
        assertEquals(960, Screen.mapHeight);
        assertEquals(144, GameCanvas.hero.posY >> 8);
    }

    @Test
    public void e_actorsBelowTheFirstRowsOfATallMapAreSpawned() throws Exception {
        assertNull(Play.actor(21));
        // y 784 lies well below the first rows of the 960 px tall map.
        Play.heroAt(300, 784);
        assertEquals(8, Play.spawned(21).kind);
        assertEquals("", Emulator.errors());
    }
}
