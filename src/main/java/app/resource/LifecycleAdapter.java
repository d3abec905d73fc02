/*
 * Gives every lifecycle callback an empty body, so subclasses override only what they need.
 */
package app.resource;

public abstract class LifecycleAdapter implements LifecycleListener {

    @Override
    public void onStart() {}
    @Override
    public void onStop() {}
    @Override
    public void onPause() {}
    @Override
    public void onResume() {}
}
