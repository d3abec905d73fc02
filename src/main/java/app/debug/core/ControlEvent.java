/*
 * Carries a control event's source, its SelectionEvent payload and an int flag word, all fixed at
 * construction.
 */
package app.debug.core;

import selection.MultiSelection;
import selection.SelectionEvent;

import java.util.EventObject;

public class ControlEvent extends EventObject {

    private final int flags;
    private final SelectionEvent payload;

    public ControlEvent(Object source, SelectionEvent payload, int flags) {
        super(source);
        this.payload = payload;
        this.flags = flags;
    }

    public SelectionEvent getPayload() {
        return payload;
    }

    /**
     * Yields the first element when the payload is a non-empty MultiSelection; any other payload,
     * or an empty one, gives null.
     */
    public Object getValue() {
        SelectionEvent sel = getPayload();
        if (sel instanceof MultiSelection && ((MultiSelection) sel).size() > 0) {
            return ((MultiSelection) sel).getFirst();
        }
        return null;
    }

    public int getFlags() {
        return flags;
    }
}
