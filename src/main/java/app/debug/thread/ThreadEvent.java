package app.debug.thread;

/**
 * A change of the debug state: the MessageEvent type, with 0x20 set when the selection moved to
 * the element in data. A listener may set a filter that runs once every listener has seen it.
 */
public class ThreadEvent {
    public interface Filter {
        /** @return false when the filter handled the event itself. */
        boolean test(ThreadEvent event, int position);
    }

    private final int flags;
    private final Object data;
    private Filter filter;

    public ThreadEvent(int flags, Object data) {
        this.flags = flags;
        this.data = data;
    }

    public int getFlags() {
        return flags;
    }

    public Object getData() {
        return data;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /** Runs the filter, if any, for the given position; true when the event passes. */
    public boolean applyFilter(int position) {
        return filter == null || filter.test(this, position);
    }
}
