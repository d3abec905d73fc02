/*
 * Answers the FileTypes query with the configured file types, quoted and joined by StringQuotes.
 */
package app.query;

import app.prolog.StringQuotes;
import adapt.Adaptable;
import settings.AppSettings;

public class FileTypesInfo implements InfoProvider { 
  
  @Override
  public String evaluate(Adaptable context) {
    return StringQuotes.quoteAndJoin(AppSettings.getFileTypes());
  }

}
