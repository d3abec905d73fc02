/*
 * Holds three attribute resource ids as constants, each assigned once in the static initializer.
 */
package app.res.styles;

public final class StyleIds {

  // Attribute resource ids
  static {
    styleRes = 2130968628;
    layoutRes = 2130969155;
    stringRes = 2130969359;
  }

  public static final int styleRes;
  public static final int layoutRes;
  public static final int stringRes;

}
