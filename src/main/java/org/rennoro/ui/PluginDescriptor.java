package org.rennoro.ui;

/**
 * Describes one plugin: the class to instantiate, its icon, and its key, name and summary
 * texts.
 */
public interface PluginDescriptor {
  public Class<? extends Plugin> getPluginClass () ;
  public int getIcon () ;
  public String getKey () ;
  public String getName () ;
  public String getSummary () ;
}
