/*
 * An adaptable element of a debug session, tied to its target and launch.
 */
package app.debug.api;

import adapt.Adaptable;
import org.rennoro.ui.LaunchSpec;

public interface DebugElement extends Adaptable {
    DebugTarget getDebugTarget();

    LaunchSpec getLaunch();
}
