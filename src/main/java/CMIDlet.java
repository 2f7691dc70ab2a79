import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: sets up the display and the game canvas the first time the MIDlet starts. */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static Display display;

    public final void startApp() {
        if (CMIDlet.instance == null) {
            CMIDlet.instance = this;
            CMIDlet.display = Display.getDisplay(this);
            CMIDlet.display.setCurrent(new GameCanvas());
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
    }
}
