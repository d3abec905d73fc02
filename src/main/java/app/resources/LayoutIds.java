/*
 * Layout resource ids kept as int constants, usable in switch cases.
 */
package app.resources;

/**
 * Android resource identifiers.
 */
public final class LayoutIds  {

  public static final int mainLayout = 2131361794;
  
  public static final int toolbarLayout = 2131361822;
  
  public static final int listLayout = 2131361834;
  
}
