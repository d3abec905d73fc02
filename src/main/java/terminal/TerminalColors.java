package terminal;

/**
 * The default colours of a terminal: foreground, then background.
 */
public class TerminalColors {
    final int foreground;
    final int background;

    public TerminalColors(int[] colors) {
        foreground = colors[0];
        background = colors[1];
    }
}
