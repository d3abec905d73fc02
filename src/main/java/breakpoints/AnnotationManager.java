package breakpoints;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import app.common.ListenerList;
import app.common.PathUtils;
import app.resource.DbTable;

/**
 * The breakpoint store: one table row per source line, listeners told of each change.
 */
public class AnnotationManager extends DbTable {
    private static final String TABLE = "Breakpoint";
    private static final AnnotationManager instance = new AnnotationManager();
    private final ListenerList<AnnotationListener> listeners = new ListenerList<>();

    public static AnnotationManager getInstance() {
        return instance;
    }

    @Override
    protected String getColumns() {
        return "_id INTEGER PRIMARY KEY AUTOINCREMENT, Location TEXT, FileName TEXT, LineNumber INTEGER";
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    public void addListener(AnnotationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AnnotationListener listener) {
        listeners.remove(listener);
    }

    /** Every column of the rows that match, in the given order. */
    public static Cursor query(String selection, String[] args, String order) {
        return queryRows(TABLE, null, selection, args, order);
    }

    public Annotation[] getAnnotations(String location) {
        Cursor cursor = query("Location = ?", new String[]{String.valueOf(location)}, "ABS(LineNumber)");
        Annotation[] result = new Annotation[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); ++i)
            result[i] = new AnnotationRow(cursor);
        cursor.close();
        return result;
    }

    /** A line can carry a breakpoint while the file exists and the line is 1-based. */
    public boolean isValid(String location, int line) {
        return location != null && line > 0 && new File(location).isFile();
    }

    /**
     * Removes the breakpoint at the line, or adds an enabled one (and selects it) when there is
     * none.
     *
     * @return whether the line can carry a breakpoint
     */
    public boolean toggle(String location, int line) {
        if (!isValid(location, line))
            return false;
        for (Annotation annotation : getAnnotations(location)) {
            if (annotation.getLine() == line) {
                remove(annotation);
                return true;
            }
        }
        String fileName = PathUtils.getFileName(location);
        ContentValues values = new ContentValues();
        values.put("Location", location);
        values.put("FileName", fileName);
        values.put("LineNumber", line);
        Annotation added = new AnnotationRow(insertRow(TABLE, values), location, fileName, line);
        for (AnnotationListener listener : listeners)
            listener.onAnnotationAdded(added);
        for (AnnotationListener listener : listeners)
            listener.onAnnotationSelected(added);
        return true;
    }

    /** Stores the line and enabled state of the annotation. */
    public void update(Annotation annotation) {
        ContentValues values = new ContentValues();
        values.put("LineNumber", annotation.isEnabled() ? annotation.getLine() : -annotation.getLine());
        updateRow(TABLE, annotation.getId(), values);
        for (AnnotationListener listener : listeners)
            listener.onAnnotationUpdated(annotation);
    }

    public void remove(Annotation annotation) {
        deleteRow(TABLE, annotation.getId());
        for (AnnotationListener listener : listeners)
            listener.onAnnotationRemoved(annotation);
    }
}
