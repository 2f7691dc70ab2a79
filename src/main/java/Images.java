import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Images {
    /** Loads /name.png from the JAR root; null when it can't be read. */
    public static final Image load(final String name, final boolean required) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException ex) {
            if (required || Debug.printErrors) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /** Fills the rectangle with a translucent ARGB colour. */
    public static final void fillAlpha(final Graphics graphics, final int x, final int y, final int w, final int h, final int argb) {
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
        }
        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /** Rectangles as left, top, right, bottom. */
    public static final boolean overlaps(final short[] a, final short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final long distanceSq(final int dx, final int dy) {
        return (long)dx * dx + (long)dy * dy;
    }

    /** Polar offset; the angle is in 256ths of a turn, 64 pointing straight down. */
    public static final int arcOffsetX(final int length, final int angle) {
        return (int)(length * Math.cos(angle * Math.PI / 128));
    }

    public static final int arcOffsetY(final int length, final int angle) {
        return (int)(length * Math.sin(angle * Math.PI / 128));
    }
}
