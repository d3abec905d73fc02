/*
 * Declares the four lifecycle callbacks a lifecycle-aware component receives.
 */
package app.resource;

public interface LifecycleListener {

	void onStart();
	void onStop();
	void onPause();
	void onResume();
}
