import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode (one emulator per JVM) through the emulator's
 * own MIDlet class loader. Test classes say {@code @RunWith(EmulatorRunner.class)}: each gets a
 * freshly started MIDlet (new class loader, so fresh statics; the in-memory RMS is kept) and is
 * itself loaded by that loader, so it uses the game's classes and statics directly.
 * This class stays in the system class loader (one copy). Keys go through the emulator's event
 * queue; a frame is one paint of the current Canvas by the emulator.
 */
public final class Emulator {
    /** A condition for {@link #waitFor}; write it as an anonymous class (see README: no lambdas). */
    public interface Cond { boolean ok() throws Exception; }

    public static final String MIDLET = System.getProperty("emulator.midlet", "CMIDlet");
    public static final String JAD = System.getProperty("emulator.jad", "game.jad");
    /** Every URL the MIDlet passed to platformRequest, in order (filled asynchronously). */
    public static final List<String> urls = new Vector<String>();
    static final String URL_MSG = "MIDlet requests that the device handle the following URL: ";
    static volatile int frames;
    static volatile BufferedImage screen;
    static final StringBuffer errors = new StringBuffer();
    static ClassLoader loader;

    private Emulator() { }

    /**
     * The MIDlet loader's set of class names that it leaves to its parent. By default it defines
     * its own (instrumented) copy of any class it can find, JUnit's too; these prefixes keep
     * JUnit, MicroEmulator and this harness as single shared copies.
     */
    static final class ParentFirst extends HashSet<Object> {
        ParentFirst(Set<?> names) { super(names); }
        public boolean contains(Object o) {
            String n = String.valueOf(o);
            return super.contains(o) || n.startsWith("org.junit.") || n.startsWith("junit.")
                    || n.startsWith("org.hamcrest.") || n.startsWith("org.microemu.") || n.startsWith("Emulator");
        }
    }

    /** Starts the emulator and the MIDlet on the first call; later calls restart the MIDlet. Returns its class loader. */
    public static synchronized ClassLoader restart() throws Exception {
        if (loader == null) {
            boot();
        } else {
            if (running()) {
                // the game's own exit: its frame loop stops, then it calls notifyDestroyed
                loader.loadClass("GameCanvas").getField("running").setBoolean(null, false);
            }
            // the emulator starts its launcher once a MIDlet has ended; starting ours meanwhile races it
            waitFor(10000, new Cond() {
                public boolean ok() {
                    Object m = MIDletBridge.getCurrentMIDlet();
                    return m != null && m.getClass().getName().endsWith("Launcher");
                }
            });
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        final ClassLoader old = loader;
        waitFor(20000, new Cond() {
            public boolean ok() {
                return MIDletResourceLoader.classLoader != old && running() && current() instanceof Canvas;
            }
        });
        MIDletClassLoader mcl = (MIDletClassLoader) MIDletResourceLoader.classLoader;
        Field np = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
        np.setAccessible(true);
        np.set(mcl, new ParentFirst((Set<?>) np.get(mcl)));
        loader = mcl;
        frames(2);
        errors(); // what the emulator logged while it switched MIDlets belongs to no test
        return mcl;
    }

    static void boot() throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) { err.write(b); errors.append((char) b); }
            public void write(byte[] b, int o, int n) { err.write(b, o, n); errors.append(new String(b, o, n)); }
        }, true));
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                if (e.getLevel() < LoggingEvent.ERROR) return;
                errors.append(e.getMessage()).append('\n');
                if (e.getThrowable() != null) errors.append(e.getThrowable()).append('\n');
            }
        });
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.startsWith(URL_MSG)) urls.add(text.substring(URL_MSG.length()));
            }
        });
        File tests = new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final String[] args = { "--rms", "memory", "--resizableDevice", "176", "204", "--appclasspath", tests.getPath(),
                "--propertiesjad", new File(JAD).getAbsolutePath(), MIDLET };
        Thread t = new Thread(new Runnable() {
            public void run() { Headless.main(args); }
        }, "Headless");
        t.setDaemon(true);
        t.start();
        waitFor(20000, new Cond() {
            public boolean ok() { return DeviceFactory.getDevice() != null; }
        });
        Object dd = DeviceFactory.getDevice().getDeviceDisplay();
        Field f = dd.getClass().getDeclaredField("context");
        f.setAccessible(true);
        ((EmulatorContext) f.get(dd)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage img) {
                screen = (BufferedImage) ((J2SEMutableImage) img).getImage();
                frames++;
            }
        });
    }

    /**
     * What went wrong since the last call, then cleared: stack traces printed to System.err (the
     * emulator catches and prints an exception thrown by paint or keyPressed) and the emulator's
     * ERROR log (where the game's own printStackTrace goes). "" when all is well.
     */
    public static String errors() {
        synchronized (errors) {
            String s = errors.toString();
            errors.setLength(0);
            return s;
        }
    }

    /** True while the MIDlet is the current one; false after it called notifyDestroyed. */
    public static boolean running() {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals(MIDLET);
    }

    static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** The Displayable now shown (the game's Canvas), or null. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Frames the emulator has painted so far. */
    public static int frameCount() { return frames; }

    /** The last painted screen: the device's whole display, the Canvas at (0,0). */
    public static BufferedImage screen() { return screen; }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) throws Exception {
        final int end = frames + n;
        waitFor(10000 + 100L * n, new Cond() {
            public boolean ok() { return frames >= end; }
        });
    }

    /** Waits until the events queued so far on d have been handled; false if the MIDlet ended first. */
    static boolean sync(final DisplayAccess d) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        d.getDisplay().callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        waitFor(10000, new Cond() {
            public boolean ok() { return done.getCount() == 0 || !running(); }
        });
        return done.getCount() == 0;
    }

    /** As a phone's key press: keyPressed, one frame, keyReleased, one frame (stops early if the MIDlet ends). */
    public static void press(int key) throws Exception {
        DisplayAccess d = display();
        d.keyPressed(key);
        if (!sync(d)) return;
        frames(1);
        d.keyReleased(key);
        if (!sync(d)) return;
        frames(1);
    }

    /** Presses the keys in turn. */
    public static void press(int... keys) throws Exception {
        for (int k : keys) press(k);
    }

    /** Polls c every 10 ms until it holds; fails after timeoutMs. */
    public static void waitFor(long timeoutMs, Cond c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            Thread.sleep(10);
        }
    }

    /** Saves the last frame as a PNG, e.g. target/shot.png, to look at. */
    public static void save(String file) throws Exception {
        ImageIO.write(screen, "png", new File(file));
    }
}
