package app.debug.source;

/**
 * The code address where a source line's clause starts.
 */
public class LineBreakpoint {
    private final long address;

    public LineBreakpoint(long address) {
        this.address = address;
    }

    public long getAddress() {
        return address;
    }
}
