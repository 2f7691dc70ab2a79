/*
 * Checks scripted scenes. A trigger starts one, and while it runs it takes control from the hero
 * and raises event flags. It ends by its script, by the right soft key, or when its trigger leaves
 * the view. event() waits for a flag to reach the given state, and sceneEnds() waits until no
 * scene is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Scene animations and the screen effects their data raises. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    private static void event(final int n, final boolean on) throws Exception {
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.getEventFlags()[n] > 0 == on; }
        });
    }

    private static void sceneEnds() throws Exception {
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.currentSceneIndex == -1; }
        });
    }

    @Test
    public void a_reachingTheTriggerPlaysTheSceneToItsEnd() throws Exception {
        Play.newGame();
        Play.heroAt(1280, 272);
        Play.until(new Play.Check() {
            // The scene has started and shows a subtitle.
            public boolean ok() { return GameCanvas.currentSceneIndex == 0 && GameCanvas.subtitle != null; }
        });
        assertTrue(GameCanvas.getEventFlags()[12] > 0);
        // While the scene runs, flag 12 is set and the hero has lost CONTROL.
        assertFalse(GameCanvas.hero.testFlag(Actor.CONTROL));
        event(5, true);
        event(1, true);
        assertSame(Play.actor(13), Actor.aimTarget);
        Emulator.frames(2);
        // Two frames later the screen at (170, 120) is black.
        assertEquals(0, Emulator.screen().getRGB(170, 120) & 0xFFFFFF);
        sceneEnds();
        assertFalse(GameCanvas.getEventFlags()[12] > 0);
        assertTrue(GameCanvas.hero.testFlag(Actor.CONTROL));
        int x = GameCanvas.hero.posX;
        Play.hold(Play.RIGHT, 5);
        assertTrue(GameCanvas.hero.posX > x);
    }

    @Test
    public void b_theRightSoftKeySkipsAModeZeroScene() throws Exception {
        // After game over, OK returns to play, so the scene can trigger again.
        Play.dieOnTheTrap();
        Emulator.press(Play.OK);
        Play.state(4);
        Play.heroAt(1280, 272);
        Play.until(new Play.Check() {
            public boolean ok() { return GameCanvas.currentSceneIndex == 0 && GameCanvas.sceneStep > 2; }
        });
        // Skipping needs the scene past step 2; it then ends at once, and the game stays in play
        // instead of pausing.
        Emulator.press(Play.OK);
        assertEquals(-1, GameCanvas.currentSceneIndex);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void c_scenesOfCameraModesOneAndTwoRaiseTheirEffects() throws Exception {
        // OK pauses, and DOWN then FIRE leaves to the menu, from which level index 1, the second
        // level, is loaded.
        Emulator.press(Play.OK, Play.DOWN, Play.FIRE);
        Play.level(1);
        Play.heroAt(280, 144);
        event(8, true);
        event(6, true);
        event(11, true);
        // During this scene the camera aims 40 px above the hero.
        assertEquals(GameCanvas.hero.posY >> 8, GameCanvas.cameraTargetY + 40);
        sceneEnds();
        assertFalse(GameCanvas.getEventFlags()[6] > 0);
        Play.heroAt(150, 784);
        event(9, true);
        event(7, true);
        Play.until(new Play.Check() {
            // The blue channel at (88, 100) falls below 40 as the effect takes hold.
            public boolean ok() { return (Emulator.screen().getRGB(88, 100) & 0xFF) < 40; }
        });
        // The hero walks on to the right, and the trigger that runs the scene leaves the view.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Play.RIGHT);
        event(3, true);
        sceneEnds();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Play.RIGHT);
        assertFalse(GameCanvas.getEventFlags()[9] > 0);
        assertEquals("", Emulator.errors());
    }
}
