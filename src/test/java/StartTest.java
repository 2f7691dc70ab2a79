import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game starts in the emulator, paints, and reaches the main menu [2] without an exception. */
@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void opensMainMenu() throws Exception {
        assertNotNull(CMIDlet.instance);
        assertTrue(Emulator.current() instanceof GameCanvas);
        Emulator.frames(3);
        Emulator.waitFor(30000, new Emulator.Cond() {
            public boolean ok() { return GameCanvas.state == 2; }
        });
        Emulator.frames(3);
        assertEquals("", Emulator.errors());
    }
}
