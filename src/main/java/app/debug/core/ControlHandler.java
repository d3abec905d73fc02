/*
 * Listens on the shared control bus and, for events with flag bit 1, passes the event's value to
 * the ValueListener its payload adapts to.
 */
package app.debug.core;

import app.listener.ValueListener;
import adapt.Adaptable;

public class ControlHandler implements ControlListener {

    public ControlHandler() {
        EventHub.getControlBus().addListener(this);
    }

    public static void forwardToHandler(Object source, Object payload) {
        // Payloads that are not Adaptable, or that adapt to no ValueListener, are dropped without
        // any call.
        if (payload instanceof Adaptable) {
            Adaptable adaptable = (Adaptable)payload;
            ValueListener l = adaptable.getAdapter(ValueListener.class);
            if (l != null) {
                l.notifyChange(source, payload, false);
            }
        }
    }

    @Override
    public void onEvent(ControlEvent event) {
        int flags = event.getFlags();
        if ((flags & 1) > 0) {
            Object payload = event.getValue();
            forwardToHandler(event.getSource(), payload);
        }
    }
}
