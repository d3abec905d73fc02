/*
 * Holds one breakpoint row in memory, decoding the stored signed line into a positive line and an
 * enabled flag; AnnotationManager.update encodes them again, storing a disabled line negated.
 */
package breakpoints;

import android.database.Cursor;

/**
 * A copy of one row of the breakpoint table; the cursor may move on afterwards. A disabled
 * breakpoint is stored with a negative line number.
 */
public class AnnotationRow implements Annotation {
    private final long id;
    private final String location;
    private final String fileName;
    private int line;
    private boolean enabled;

    public AnnotationRow(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("Location")),
                cursor.getString(cursor.getColumnIndexOrThrow("FileName")),
                cursor.getInt(cursor.getColumnIndexOrThrow("LineNumber")));
    }

    AnnotationRow(long id, String location, String fileName, int storedLine) {
        this.id = id;
        this.location = location;
        this.fileName = fileName;
        this.line = Math.abs(storedLine);
        this.enabled = storedLine > 0;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        // Changes only this copy; AnnotationManager.update must be called to store it.
        this.line = line;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int compareTo(Annotation other) {
        // File name first, then line, as the Annotation contract orders; rows of different paths
        // with the same file name interleave by line.
        int result = fileName.compareTo(other.getFileName());
        return result != 0 ? result : Integer.compare(line, other.getLine());
    }
}
