import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a level: 16-px cells, each with a tile and a collision attribute (-1 where
 * nothing is solid). The visible part is kept in a back buffer.
 */
public final class Screen {
    public static final int screenWidth = 176;
    public static final int screenHeight = 204;
    public static int mapWidth;
    public static int mapHeight;
    private static int columns;
    private static int rows;
    private static byte[] tiles;
    private static byte[] zones;
    private static Image tileImage;
    private static Image buffer;
    private static int bufferX = -1;
    private static int bufferY = -1;

    public static final void init() {
        Screen.buffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
    }

    /** Map file: short columns, short rows, then one tile byte a cell, row by row (0 is empty). */
    public static final void load(final int level) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/map" + level + ".bin"));
            Screen.columns = dataInputStream.readShort();
            Screen.rows = dataInputStream.readShort();
            Screen.tiles = new byte[Screen.columns * Screen.rows];
            dataInputStream.readFully(Screen.tiles);
            dataInputStream.close();
            Screen.zones = new byte[Screen.tiles.length];
            for (int i = 0; i < Screen.tiles.length; ++i) {
                Screen.zones[i] = (byte)(Screen.tiles[i] == 0 ? -1 : 0);
            }
            Screen.mapWidth = Screen.columns << 4;
            Screen.mapHeight = Screen.rows << 4;
            if (Screen.tileImage == null) {
                Screen.tileImage = Images.load("bin/tile", true);
            }
            Screen.bufferX = -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void release() {
        Screen.tiles = null;
        Screen.zones = null;
    }

    /** Redraws the back buffer when the camera moved or when forced. */
    public static final void update(final int camX, final int camY, final boolean force) {
        if (Screen.tiles == null || (!force && camX == Screen.bufferX && camY == Screen.bufferY)) {
            return;
        }
        Screen.bufferX = camX;
        Screen.bufferY = camY;
        final Graphics graphics = Screen.buffer.getGraphics();
        graphics.setColor(0x6080B0);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        for (int row = Math.max(0, camY >> 4); row <= (camY + Screen.screenHeight) >> 4 && row < Screen.rows; ++row) {
            for (int column = Math.max(0, camX >> 4); column <= (camX + Screen.screenWidth) >> 4 && column < Screen.columns; ++column) {
                if (Screen.tiles[row * Screen.columns + column] != 0) {
                    graphics.drawImage(Screen.tileImage, (column << 4) - camX, (row << 4) - camY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void draw(final Graphics graphics, final int camX, final int camY) {
        graphics.drawImage(Screen.buffer, Screen.bufferX - camX, Screen.bufferY - camY, Graphics.TOP | Graphics.LEFT);
    }

    /** The collision attribute at a fixed-point world point; -1 where nothing is solid. */
    public static final int zoneAt(final int fx, final int fy) {
        final int column = fx >> 12;
        final int row = fy >> 12;
        if (Screen.zones == null || column < 0 || column >= Screen.columns || row < 0) {
            return 0;
        }
        if (row >= Screen.rows) {
            return -1;
        }
        return Screen.zones[row * Screen.columns + column];
    }

    /** Makes the cells under the rectangle (world px) solid with the value, or clears them. */
    public static final void adjustView(final short[] rect, final int value, final boolean set) {
        for (int row = Math.max(0, rect[1] >> 4); row <= (rect[3] - 1) >> 4 && row < Screen.rows; ++row) {
            for (int column = Math.max(0, rect[0] >> 4); column <= (rect[2] - 1) >> 4 && column < Screen.columns; ++column) {
                Screen.zones[row * Screen.columns + column] = (byte)(set ? value : -1);
            }
        }
    }
}
