/*
 * Holds one attribute resource id as a constant, assigned once in the static initializer.
 */
package app.res.menus;

public final class DrawableIds {

  // Attribute resource id
  static {
    drawableRes = 2130969443;
  }

  public static final int drawableRes;

}
