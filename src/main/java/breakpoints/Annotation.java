package breakpoints;

/**
 * A breakpoint stored for a source file line. Ordered like the store's query: by file name, then
 * by line.
 */
public interface Annotation extends Comparable<Annotation> {
    long getId();

    /** @return the absolute path of the source file. */
    String getLocation();

    String getFileName();

    /** @return the 1-based line, never negative. */
    int getLine();

    void setLine(int line);

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
