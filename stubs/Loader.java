import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's splash / "more games" library, which is outside code and not
 * rebuilt here. It shows nothing: a thread of its own lets about a second pass and then clears
 * {@link #running}, so the game's start screen moves on to the main menu.
 */
public final class Loader implements Runnable {
    public static boolean running;

    public Loader(final MIDlet midlet, final Display display) {
        Loader.running = true;
        new Thread(this).start();
    }

    public final void run() {
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException ex) {}
        Loader.running = false;
    }
}
