package app.debug.source;

/**
 * Where a clause stands in its file: the absolute path, the 1-based line of its first token and
 * the names of its variables in reading order.
 */
public class SourceLocation {
    private final String path;
    private final int line;
    private final String[] names;

    public SourceLocation(String path, int line, String[] names) {
        this.path = path;
        this.line = line;
        this.names = names;
    }

    public String getPath() {
        return path;
    }

    public int getLine() {
        return line;
    }

    public String[] getNames() {
        return names;
    }
}
