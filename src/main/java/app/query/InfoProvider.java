package app.query;

import adapt.Adaptable;

/**
 * The evaluate(context) method gets called to obtain a return value
 * for the given information query in the given context.
 * The context provides the required information to get the answer.
 */
public interface InfoProvider {
  /**
   * May return null; InfoRegistry.expand then keeps the name as written.
   */
  public String evaluate(Adaptable context);
}
