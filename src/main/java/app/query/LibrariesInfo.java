/*
 * Answers the Libraries query with the configured libraries, quoted and joined by StringQuotes.
 */
package app.query;

import app.prolog.StringQuotes;
import adapt.Adaptable;
import settings.AppSettings;

/**
 * Info about the libraries.
 */
public class LibrariesInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    return StringQuotes.quoteAndJoin(AppSettings.getLibraries());
  }
}
