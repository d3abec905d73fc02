/*
 * Answers the Online query with "true" or "false", using the same connectivity check as
 * ConnectivityInfo.
 */
package app.query;

import org.rennoro.xp.activity.App;

import app.common.PermissionUtils;
import adapt.Adaptable;

/**
 * Info about the online state.
 */
public class OnlineInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    return PermissionUtils.isConnected(App.getAppContext()) ? "true" : "false";
  }
}
