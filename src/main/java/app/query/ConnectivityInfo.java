/*
 * Answers the Connectivity query with "connected" or "disconnected", from
 * PermissionUtils.isConnected on the app context.
 */
package app.query;

import org.rennoro.xp.activity.App;

import app.common.PermissionUtils;
import adapt.Adaptable;

public class ConnectivityInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    return PermissionUtils.isConnected(App.getAppContext()) ? "connected" : "disconnected";
  }
}
