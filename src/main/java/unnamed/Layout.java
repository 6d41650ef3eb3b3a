package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text drawing with one font for every font id: the small bold system font. The caller sets
 * graphics before each paint and its own colour before drawing.
 */
public final class Layout {
    public static Graphics graphics;
    private static Font font;

    /**
     * Makes the font again; the class is not needed. The static block makes it too, because a paint
     * can run before the game thread calls this.
     */
    public static void init(Class c) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Skips null text. VCENTER is not an anchor for text, so it becomes TOP, and TOP is added when
     * no vertical bit is set.
     */
    public static void drawText(int id, String s, int x, int y, int anchor) {
        if (s == null)
            return;
        // drawString rejects VCENTER for text, so it is swapped for TOP before the call.
        if ((anchor & Graphics.VCENTER) != 0)
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        // Anchor 0 is left as it is, since drawString takes 0 as TOP | LEFT; a lone horizontal bit
        // with no vertical bit would make it throw.
        if (anchor != 0 && (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;
        // Set on every call, because graphics is shared and other drawing may have changed its
        // font.
        graphics.setFont(font);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * The id is ignored: every id gives the one font's height.
     */
    public static int getHeight(int id) {
        return font.getHeight();
    }

    /**
     * 0 for null text: list rows can start with no text.
     */
    public static int getWidth(int id, String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    public static int getCharWidth(int id, char c) {
        return font.charWidth(c);
    }

    static {
        init(null);
    }
}
