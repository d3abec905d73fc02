/*
 * Answers the UserDirectory query with the app's files directory path as a quoted atom, with its
 * quotes doubled.
 */
package app.query;

import org.rennoro.xp.activity.App;

import adapt.Adaptable;

public class UserDirectoryInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    return String.format("'%1$s'", App.getAppContext().getFilesDir().getAbsolutePath().replace("'", "''"));
  }
}
