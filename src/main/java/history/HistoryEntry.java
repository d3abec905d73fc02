package history;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One query typed into the console of a run configuration.
 */
public class HistoryEntry {
    private final String configName;
    private final String text;

    public HistoryEntry(String configName, String text) {
        this.configName = configName;
        this.text = text;
    }

    /**
     * The cursor must be positioned on a row of the History table.
     */
    public HistoryEntry(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndexOrThrow("config")),
                cursor.getString(cursor.getColumnIndexOrThrow("text")));
    }

    public String getText() {
        return text;
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("config", configName);
        values.put("text", text);
        return values;
    }
}
