/*
 * Runs with string arguments and an int result, can be stopped, and supplies layout and icon
 * resources.
 */
package org.rennoro.ui;

public interface Solver {
  public int getLayoutResource () ;
  public int getStatusIcon () ;
  public void stop () ;
  public int execute (String...args) ;
}
