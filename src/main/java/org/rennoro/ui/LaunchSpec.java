/*
 * Exposes what one launch carries, and lets its plugin descriptor be replaced after creation.
 */
package org.rennoro.ui;

public interface LaunchSpec {
  public int getRank () ;
  public String getTitle () ;
  public Object[] getArguments () ;
  public PluginDescriptor getDescriptor () ;
  public Solver getSolver () ;
  public void setDescriptor (PluginDescriptor descriptor) ;
  public boolean isRunning () ;
}
