/*
 * Attached to a Context and a LaunchSpec, then driven by its host: it supplies and prepares a
 * menu, reports whether selections and commands were handled, and follows pause, resume and
 * preference changes.
 */
package org.rennoro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.Menu;

public interface MenuFeature {
  public void attach (Context context, LaunchSpec launch) ;
  public LaunchSpec getLaunch () ;
  public int getMenuResource () ;
  public void prepareMenu(Menu menu) ;
  public boolean onCommand (int requestCode, String path) ;
  public boolean onMenuItemSelected (int id) ;
  public void onPause () ;
  public void onPreferenceChanged (SharedPreferences prefs, String key) ;
  public void onResume () ;
  public void setExtGestureListener (GestureDetector.OnGestureListener listener) ;
}
