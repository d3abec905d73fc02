/*
 * The static post methods wrap a payload in a MultiSelection, build a ControlEvent with a flag
 * value and hand it to EventHub's shared bus; dispatch then calls each registered ControlListener
 * in turn on the posting thread.
 */
package app.debug.core;

import app.common.ListenerList;
import selection.MultiSelection;

public class ControlDispatcher {

    private final ListenerList<ControlListener> listeners = new ListenerList<ControlListener>();

    private static void postWithFlags(Object source, Object payload, int flags) {
        MultiSelection selection = new MultiSelection(payload);
        ControlEvent event = new ControlEvent(source, selection, flags);
        EventHub.getControlBus().dispatch(event);
    }

    public static void postDefault(Object source, Object payload) {
        postWithFlags(source, payload, 1);
    }

    public static void postPriority(Object source, Object payload) {
        // ControlHandler acts only when flag bit 1 is set, so events posted with 16 are not
        // forwarded by it.
        postWithFlags(source, payload, 16);
    }

    public void addListener(ControlListener l) {
        listeners.add(l);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void dispatch(ControlEvent event) {
        for (ControlListener l : listeners) {
            l.onEvent(event);
        }
    }

    public void removeListener(ControlListener l) {
        listeners.remove(l);
    }
}
