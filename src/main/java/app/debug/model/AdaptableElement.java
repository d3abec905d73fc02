/*
 * Base for model elements whose adapter lookups all go to the shared AdapterManager singleton.
 */
package app.debug.model;

import adapt.Adaptable;

public abstract class AdaptableElement implements Adaptable {
  @Override
  public <T> T getAdapter(Class<T> clazz) {
    return AdapterManager.getInstance().getAdapter(this, clazz);
  }
}
