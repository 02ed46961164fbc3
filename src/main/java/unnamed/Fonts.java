/*
 * Holds three shared plain system-face fonts in small, medium and large sizes, created once when
 * the class loads so rendering code can reuse the same instances.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

  // Some pre-instantiated font objects to use for rendering.
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font
                                                    .STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font
                                                     .STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font
                                                    .STYLE_PLAIN, Font.SIZE_LARGE);
}
