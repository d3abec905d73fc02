package app.res.menus;

/**
 * Holds a fixed resource id, assigned once when the class loads.
 */
public final class MenuIds {

  // View resource id
  static {
    menuRes = 2131296536;
  }

  /**
   * This field is not a compile-time constant, so callers read it at run time.
   */
  public static final int menuRes;

}
