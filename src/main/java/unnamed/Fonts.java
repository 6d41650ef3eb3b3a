/*
 * Keeps a table of eight text fonts that initFonts fills with identical unshadowed small bold
 * system fonts; get ignores its argument and returns the first, so initFonts must run first.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static TextFont[] valueFont;
    
    public static void initFonts() {
      for (int i = Fonts.valueFont.length -1 ; i >= 0; i--) {
        Fonts.valueFont[i] = new TextFont(i);
        TextFont textFont = Fonts.valueFont[i];
        textFont.shadow = false;
        textFont.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont.color = 16776960;
      }
    }

    public static TextFont get(final int tip) {
      return Fonts.valueFont[0];
    }

    static {
        Fonts.valueFont = new TextFont[8];
    }
}
