/*
 * Message queued through EventHub: a type code and an extra int fixed at construction, plus a data
 * object that can be set later.
 */
package app.debug.core;

import android.annotation.SuppressLint;

import java.util.EventObject;

final public class MessageEvent extends EventObject {
    private int type = 0;
    private int extra = 0;
    private Object data = null;

    public MessageEvent(Object source, int type) {
        this(source, type, 0);
    }

    @SuppressLint("Assert")
    public MessageEvent(Object source, int type, int extra) {
        super(source);
        this.type = type;
        this.extra = extra;
    }

    public Object getData() {
        return data;
    }

    public int getExtra() {
        return extra;
    }

    public int getType() {
        return type;
    }

    /**
     * True when any of the low three bits of extra is set, so extra 4 gives true and 8 gives
     * false.
     */
    public boolean hasFlags() {
        return (getExtra() & 7) > 0;
    }

    public void setData(Object payload) {
        this.data = payload;
    }
}
