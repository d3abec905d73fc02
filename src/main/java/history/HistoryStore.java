package history;

import android.database.Cursor;

import app.resource.DbTable;

/**
 * The History table: the queries of each run configuration, newest first, each text once.
 */
public class HistoryStore extends DbTable {
    private static final HistoryStore INSTANCE = new HistoryStore();

    public static HistoryStore getInstance() {
        return INSTANCE;
    }

    public static void saveHistory(HistoryEntry entry) {
        var values = entry.toContentValues();
        writeDb().delete("History", "config = ? AND text = ?",
                new String[] { values.getAsString("config"), values.getAsString("text") });
        insertRow("History", values);
    }

    /**
     * The queries of the configuration that start with the prefix. The caller closes the cursor.
     */
    public static Cursor queryHistory(String configName, String prefix) {
        return queryRows("History", null, "config = ? AND substr(text, 1, length(?)) = ?",
                new String[] { configName, prefix, prefix }, "_id DESC");
    }

    @Override
    protected String getColumns() {
        return "_id INTEGER PRIMARY KEY,config TEXT,text TEXT";
    }

    @Override
    protected String getTableName() {
        return "History";
    }
}
