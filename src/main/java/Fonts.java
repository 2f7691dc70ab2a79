/*
 * Holds the small plain system font and its line height in pixels.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = Fonts.defaultFont.getHeight();
}
