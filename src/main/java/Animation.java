import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character's animation: steps of frames. Each frame has a duration in ticks and twelve
 * shorts, px from the anchor at the feet: 0-3 body box, 4-7 attack box (empty when the frame does
 * not hit), 8 horizontal move (times velX a tick), 9 fall speed in px a tick, 10-11 attach point.
 */
public final class Animation {
    private Image image;
    private byte[][] durations;
    private short[][][] boxes;

    /** Record: UTF image name, byte steps, per step byte frames, per frame byte duration and 12 shorts. */
    public static final Animation read(final DataInputStream dataInputStream) throws IOException {
        final Animation animation = new Animation();
        animation.image = Images.load(dataInputStream.readUTF(), true);
        final int steps = dataInputStream.readByte();
        animation.durations = new byte[steps][];
        animation.boxes = new short[steps][][];
        for (int i = 0; i < steps; ++i) {
            final int frames = dataInputStream.readByte();
            animation.durations[i] = new byte[frames];
            animation.boxes[i] = new short[frames][12];
            for (int j = 0; j < frames; ++j) {
                animation.durations[i][j] = dataInputStream.readByte();
                for (int k = 0; k < 12; ++k) {
                    animation.boxes[i][j][k] = dataInputStream.readShort();
                }
            }
        }
        return animation;
    }

    public final void release() {
        this.image = null;
        this.durations = null;
        this.boxes = null;
    }

    public final int frameCount(final int step) {
        return this.boxes[step].length;
    }

    public final int duration(final int step, final int frame) {
        return this.durations[step][frame];
    }

    public final short[] frameBounds(final int step, final int frame) {
        return this.boxes[step][frame];
    }

    /** True on frames that hit, i.e. that carry an attack box. */
    public final boolean hasFrame(final int step, final int frame) {
        final short[] box = this.boxes[step][frame];
        return box[6] > box[4];
    }

    public final void drawFrame(final Graphics graphics, final int step, final int frame, final int x, final int y, final boolean flip) {
        final short[] box = this.boxes[step][frame];
        final int w = box[2] - box[0];
        final int h = box[3] - box[1];
        if (w > 0 && h > 0) {
            GameCanvas.drawRegionClipped(graphics, this.image, 0, 0, w, h, flip ? x - box[2] : x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT, flip ? 4 : 0);
        }
    }
}
