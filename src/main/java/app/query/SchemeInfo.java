/*
 * Answers the Scheme query with the configured scheme name in lower case.
 */
package app.query;

import adapt.Adaptable;
import settings.AppSettings;

public class SchemeInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    return AppSettings.getScheme().toLowerCase();
  }
}
