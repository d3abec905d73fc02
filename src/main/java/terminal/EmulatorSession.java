/*
 * Emulates a small terminal screen. Bytes from the reader thread or from appendOutput are decoded
 * as UTF-8 and fed char by char through a three-state parser, which writes into the text and
 * foreground grids, moves the cursor or runs a CSI command. Rows that scroll off the top, or that
 * a resize pushes out, go into a transcript capped at TRANSCRIPT_LIMIT lines. TerminalView sets
 * the size through updateSize and paints through draw with a Painter. Appending, resizing and
 * drawing all hold this object's monitor, so they never interleave. Keys go straight to the output
 * stream, so setOutput must come before write.
 */
package terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A VT100 terminal session: a screen of rows and columns fed by the bytes read from the input
 * stream (or appended by appendOutput), and keys written to the output stream. It handles CR, LF,
 * BS, TAB and the plain CSI sequences: cursor moves (A B C D H f), erase (J K) and colours (m).
 */
public class EmulatorSession {
    /**
     * Foreground colours for SGR codes 30..37 in ARGB, indexed by code minus 30.
     */
    private static final int[] ANSI = {
        0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5};
    /**
     * addToTranscript drops the oldest line once the transcript holds more than this many.
     */
    private static final int TRANSCRIPT_LIMIT = 1000;

    /**
     * REPLACE turns malformed or unmappable bytes into replacement characters instead of throwing,
     * so bad bytes do not stop the output.
     */
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Holds the tail of a UTF-8 sequence split across two reads. A leftover incomplete sequence is
     * at most three bytes, which fits in eight.
     */
    private final ByteBuffer pendingBytes = ByteBuffer.allocate(8);
    /**
     * Lines that left the screen, oldest first, each trimmed of trailing blanks.
     */
    private final ArrayList<String> transcript = new ArrayList<>();
    private InputStream input;
    private OutputStream output;
    private TerminalView view;
    private Thread reader;
    /**
     * Written by terminate and read by the reader thread's loop; volatile makes the change visible
     * across threads.
     */
    private volatile boolean terminated;

    private TerminalColors colors = new TerminalColors(new int[]{0xffe5e5e5, 0xff000000});
    private int columns = 80, rows = 24;
    /**
     * Screen cells indexed [row][column]; foreground holds the ARGB colour of the character at the
     * same cell.
     */
    private char[][] text;
    private int[][] foreground;
    /**
     * row and column are the cursor position. column can equal columns after the last cell of a
     * row is written; the wrap happens only when the next printable char arrives.
     */
    private int row, column, color;
    /** 0 plain text, 1 after ESC, 2 inside a CSI sequence */
    private int state;
    /**
     * Characters between ESC [ and the final byte, split on ';' when the command runs.
     */
    private final StringBuilder parameters = new StringBuilder();

    /**
     * The flag is kept for the callers' sake: this emulator always echoes through the caller.
     */
    public EmulatorSession(boolean exitOnEOF) {
        // allocate fills the cells with blanks in colors.foreground, not in color, so the order of
        // these two lines does not matter.
        color = colors.foreground;
        allocate(columns, rows);
    }

    public void setInput(InputStream input) {
        this.input = input;
        // The reader thread calls appendOutput and refresh for each chunk until end of stream, a
        // read error or terminate. As a daemon it does not keep the process alive.
        reader = new Thread(this::readInput, "terminal reader");
        reader.setDaemon(true);
        reader.start();
    }

    public InputStream getInput() {
        return input;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void setColorScheme(TerminalColors colors) {
        // Holding the lock stops the reader from writing cells halfway through the swap.
        synchronized (this) {
            // text already on the screen in the old default colour takes the new one
            for (int[] line : foreground)
                for (int c = 0; c < line.length; c++)
                    if (line[c] == this.colors.foreground)
                        line[c] = colors.foreground;
            // Replaced only after the loop, because the loop compares cells against the old
            // scheme's foreground; cells set by SGR colours keep theirs.
            this.colors = colors;
            color = colors.foreground;
        }
        // Called outside the lock; it only posts a redraw.
        refresh();
    }

    /**
     * Sends keys to the program.
     */
    public void write(byte[] bytes, int offset, int count) {
        try {
            // An IOException is swallowed, so a key sent after the stream is gone is dropped
            // without notice.
            output.write(bytes, offset, count);
        } catch (IOException ignored) {
        }
    }

    /**
     * Puts bytes on the screen.
     */
    public synchronized void appendOutput(byte[] bytes, int offset, int count) {
        // UTF-8 never yields more UTF-16 chars than it has bytes, so this buffer cannot overflow.
        CharBuffer chars = CharBuffer.allocate(count + pendingBytes.position() + 1);
        ByteBuffer in = ByteBuffer.allocate(pendingBytes.position() + count);
        pendingBytes.flip();
        // Puts the held-back bytes in front of the new ones. For example, a 3-byte character split
        // 1+2 across two reads is decoded here as one 3-byte run.
        in.put(pendingBytes).put(bytes, offset, count).flip();
        pendingBytes.clear();
        // With endOfInput false, the decoder leaves a trailing incomplete sequence in `in` rather
        // than replacing it.
        decoder.decode(in, chars, false);
        // An incomplete UTF-8 sequence at the end waits for the next bytes.
        pendingBytes.put(in);
        chars.flip();
        while (chars.hasRemaining())
            process(chars.get());
    }

    public void refresh() {
        // The field is read once into a local, so the null check and the call use the same view.
        // postInvalidate may be called off the UI thread, as the reader thread does.
        TerminalView v = view;
        if (v != null)
            v.postInvalidate();
    }

    public void terminate() {
        // The reader loop checks the flag after each read returns. Closing the input ends further
        // reads.
        terminated = true;
        try {
            if (input != null)
                input.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The lines that scrolled off and the screen, without trailing blanks.
     */
    public synchronized String getTranscriptText() {
        StringBuilder b = new StringBuilder();
        for (String line : transcript)
            b.append(line).append('\n');
        for (char[] line : text)
            b.append(trimEnd(line)).append('\n');
        return b.toString();
    }

    void attachView(TerminalView view) {
        this.view = view;
    }

    /**
     * Keeps the cursor row on the screen. With the cursor on row 20 and 10 new rows, shift is
     * 20+1-10 = 11: rows 0..10 go to the transcript and old rows 11..20 become rows 0..9. Wider
     * rows are cut and narrower ones padded with blanks.
     */
    synchronized void updateSize(int newColumns, int newRows) {
        if (newColumns == columns && newRows == rows)
            return;
        char[][] oldText = text;
        int[][] oldForeground = foreground;
        // The bottom rows are kept, the ones above go to the transcript.
        int shift = Math.max(0, row + 1 - newRows);
        for (int i = 0; i < shift; i++)
            addToTranscript(oldText[i]);
        // allocate replaces the grids; the old ones survive only in the locals, for the copy
        // below.
        allocate(newColumns, newRows);
        for (int r = shift; r < oldText.length && r - shift < newRows; r++) {
            int n = Math.min(newColumns, oldText[r].length);
            System.arraycopy(oldText[r], 0, text[r - shift], 0, n);
            System.arraycopy(oldForeground[r], 0, foreground[r - shift], 0, n);
        }
        // row - shift is at most newRows - 1. Clamping column also cancels a pending wrap.
        row -= shift;
        column = Math.min(column, newColumns - 1);
    }

    /**
     * Runs under the lock, so no append or resize changes the grid while the Painter reads it.
     */
    synchronized void draw(Painter painter) {
        for (int r = 0; r < rows; r++)
            painter.drawRow(r, text[r], foreground[r]);
        painter.drawCursor(row, column);
    }

    int getBackground() {
        return colors.background;
    }

    interface Painter {
        void drawRow(int row, char[] text, int[] colors);
        void drawCursor(int row, int column);
    }

    private void readInput() {
        byte[] buffer = new byte[4096];
        while (!terminated) {
            int n;
            try {
                n = input.read(buffer);
            } catch (IOException e) {
                break;
            }
            // A negative count is end of stream; a count of zero just loops again.
            if (n < 0)
                break;
            appendOutput(buffer, 0, n);
            refresh();
        }
    }

    /**
     * Replaces the grids with blank ones and discards their old contents.
     */
    private void allocate(int newColumns, int newRows) {
        columns = newColumns;
        rows = newRows;
        text = new char[rows][columns];
        foreground = new int[rows][columns];
        for (int r = 0; r < rows; r++)
            clearRow(r, 0);
    }

    private void clearRow(int r, int from) {
        for (int c = from; c < columns; c++) {
            text[r][c] = ' ';
            foreground[r][c] = colors.foreground;
        }
    }

    private void process(char ch) {
        if (state == 1) {
            // After ESC, only '[' opens a CSI sequence; any other char ends the escape and is
            // dropped.
            state = ch == '[' ? 2 : 0;
            parameters.setLength(0);
            return;
        }
        if (state == 2) {
            // 0x40..0x7e is the range of CSI final bytes. For example, ESC [ 2 ; 5 H collects
            // "2;5" and calls control('H', {"2", "5"}).
            if (ch >= 0x40 && ch <= 0x7e) {
                state = 0;
                // The -1 limit keeps empty fields, so ";5" gives {"", "5"}, and the empty first
                // field takes its default.
                control(ch, parameters.toString().split(";", -1));
            } else {
                parameters.append(ch);
            }
            return;
        }
        switch (ch) {
            case 27: state = 1; break;
            case '\r': column = 0; break;
            case '\n': lineFeed(); break;
            case '\b': column = Math.max(0, column - 1); break;
            // Moves to the next multiple of 8, capped at the last column: from column 3 to 8, and
            // from 77 in 80 columns to 79, not 80.
            case '\t': column = Math.min(columns - 1, (column / 8 + 1) * 8); break;
            case 7: break;
            default:
                // Bell and other control chars print nothing.
                if (ch < ' ')
                    break;
                // Here the pending wrap from writing the last cell is carried out.
                if (column >= columns) {
                    column = 0;
                    lineFeed();
                }
                text[row][column] = ch;
                foreground[row][column] = color;
                column++;
        }
    }

    private void control(char command, String[] args) {
        // Cursor moves default to 1, so ESC [ A moves up one row.
        int n = number(args, 0, 1);
        switch (command) {
            case 'A': row = Math.max(0, row - n); break;
            case 'B': row = Math.min(rows - 1, row + n); break;
            case 'C': column = Math.min(columns - 1, column + n); break;
            // Clamping to columns first steps back from a pending-wrap column as if from the last
            // cell plus one.
            case 'D': column = Math.max(0, Math.min(column, columns) - n); break;
            case 'H':
            case 'f':
                // Converts the 1-based row;column to 0-based and clamps it to the screen; ESC [ H
                // with no arguments goes to 0,0.
                row = Math.min(rows - 1, Math.max(0, n - 1));
                column = Math.min(columns - 1, Math.max(0, number(args, 1, 1) - 1));
                break;
            case 'K': eraseLine(number(args, 0, 0)); break;
            case 'J': eraseScreen(number(args, 0, 0)); break;
            case 'm':
                // Parameters apply in order, so the last colour code wins. ESC [ m gives {""},
                // which reads as 0 and resets; other codes are skipped.
                for (int i = 0; i < args.length; i++) {
                    int code = number(args, i, 0);
                    if (code == 0 || code == 39)
                        color = colors.foreground;
                    else if (code >= 30 && code <= 37)
                        color = ANSI[code - 30];
                }
                break;
            default:
                break;
        }
    }

    private void eraseLine(int mode) {
        // For mode 1, c is also capped at columns - 1 so the loop stays inside the row.
        int c = Math.min(column, columns);
        if (mode == 0)
            clearRow(row, c);
        else if (mode == 1)
            for (int i = 0; i <= Math.min(c, columns - 1); i++)
                text[row][i] = ' ';
        else
            clearRow(row, 0);
    }

    /**
     * Mode 0 clears from the cursor to the end, mode 1 from the start through the cursor, and any
     * other mode the whole screen.
     */
    private void eraseScreen(int mode) {
        if (mode == 0) {
            eraseLine(0);
            for (int r = row + 1; r < rows; r++)
                clearRow(r, 0);
        } else if (mode == 1) {
            for (int r = 0; r < row; r++)
                clearRow(r, 0);
            eraseLine(1);
        } else {
            for (int r = 0; r < rows; r++)
                clearRow(r, 0);
        }
    }

    /**
     * At the bottom row the screen scrolls. The row arrays move up one place and the old top
     * arrays are reused, blanked, as the new bottom row.
     */
    private void lineFeed() {
        if (row < rows - 1) {
            row++;
            return;
        }
        // The top row is copied into the transcript as a String before its array is reused and
        // cleared below.
        addToTranscript(text[0]);
        char[] first = text[0];
        int[] firstColors = foreground[0];
        System.arraycopy(text, 1, text, 0, rows - 1);
        System.arraycopy(foreground, 1, foreground, 0, rows - 1);
        text[rows - 1] = first;
        foreground[rows - 1] = firstColors;
        clearRow(rows - 1, 0);
    }

    private void addToTranscript(char[] line) {
        transcript.add(trimEnd(line));
        if (transcript.size() > TRANSCRIPT_LIMIT)
            transcript.remove(0);
    }

    private static String trimEnd(char[] line) {
        int end = line.length;
        while (end > 0 && line[end - 1] == ' ')
            end--;
        return new String(line, 0, end);
    }

    /**
     * A missing, empty or non-numeric argument gives the fallback; for example, args {"", "5"} at
     * index 0 with fallback 1 gives 1.
     */
    private static int number(String[] args, int index, int fallback) {
        if (index >= args.length || args[index].isEmpty())
            return fallback;
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
