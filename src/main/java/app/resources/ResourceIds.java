package app.resources;

/**
 * Global resource identifiers.
 */
public final class ResourceIds {
  
  /**
   * Compile-time constant, so javac inlines it into callers; changing it requires recompiling
   * them.
   */
  public static final int defaultStringId = 2131689472;
  
}
