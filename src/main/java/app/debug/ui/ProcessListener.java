package app.debug.ui;

import org.rennoro.ui.LaunchSpec;

public interface ProcessListener {
    /**
     * {@link ProcessRegistry} calls these methods through its handler when
     * the set of running processes changes.
     */
    void onAdded(LaunchSpec process);

    void onRemoved(LaunchSpec process);

    /**
     * Also sent when a RunSlot's descriptor changes, not only on focus.
     */
    void onActivated(LaunchSpec process);
}
