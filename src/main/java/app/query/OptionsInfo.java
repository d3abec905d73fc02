/*
 * Answers the Options query with the string form of the global settings options.
 */
package app.query;

import adapt.Adaptable;
import settings.AppSettings;

public class OptionsInfo implements InfoProvider { 
  
  @Override
  public String evaluate(Adaptable context) {
    return AppSettings.instance.options.toString();
  }

}
