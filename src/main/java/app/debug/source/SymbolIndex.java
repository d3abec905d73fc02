package app.debug.source;

import java.io.File;

/**
 * Turns the source names the engine keeps for modules and predicates into the paths the editor
 * and the breakpoint store use.
 */
public class SymbolIndex {
    public String lookup(String sourceName) {
        return sourceName == null ? null : new File(sourceName).getAbsolutePath();
    }
}
