/*
 * Pairs a name and description with an InfoProvider and hands evaluation of an Adaptable context
 * on to that provider.
 */
package app.query;

import adapt.Adaptable;

/**
 * A named info provider with a short description.
 */
public class InfoEntry {
  private final String name;
  private final String description;
  private final InfoProvider provider;

  public InfoEntry(String name, String description, InfoProvider provider) {
    this.name = name;
    this.description = description;
    this.provider = provider;
  }

  /**
   * The result is whatever the provider given at construction returns for the context.
   */
  public String evaluate(Adaptable context) {
    return provider.evaluate(context);
  }
}
