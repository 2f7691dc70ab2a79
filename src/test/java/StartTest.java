import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game opens on the white screen while the Loader stand-in runs, then the main menu over its picture. */
@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void whiteScreenThenMainMenu() throws Exception {
        assertNotNull(CMIDlet.instance);
        assertTrue(Emulator.current() instanceof GameCanvas);
        assertEquals(0, GameCanvas.state);
        assertEquals(0xFFFFFF, Emulator.screen().getRGB(88, 102) & 0xFFFFFF);
        Play.state(2);
        Emulator.frames(2);
        assertEquals(0x1E3C6E, Emulator.screen().getRGB(88, 20) & 0xFFFFFF);
        assertEquals("", Emulator.errors());
    }
}
