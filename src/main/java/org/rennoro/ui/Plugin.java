/*
 * A plugin is attached with its context, descriptor and options, then reports through Callback
 * either an error code or the descriptor with a Solver.
 */
package org.rennoro.ui;

import android.content.Context;
import adapt.Adaptable;

public interface Plugin {

  public static interface Callback {
    public void onError (int error) ;
    public void onLoaded (PluginDescriptor descriptor, Solver solver) ;
  }
  public void attach (Context context, PluginDescriptor descriptor, Adaptable options, Callback callback) ;
}
