package app.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Super class for database tables. Each sub-class describes one SQL
 * <em>table</em> by its name and columns.
 * <p>
 * <code>onStart()</code> registers the table as <em>listener</em> of the
 * database manager; the table is then created in <code>onCreate()</code>
 * and dropped and re-created in <code>onUpgrade()</code>.
 */
public abstract class DbTable extends LifecycleAdapter implements DatabaseManager.DbListener {

	
	/**
	 * Escapes single quotes for use in SQL string literals.
	 * 
	 * @param s string to escape
	 * @return transformed string
	 */
	public static String escapeSql(String s) {
		// Doubles each single quote, so it's becomes it''s. Needed only for literals built into
		// SQL text, not for bound selection arguments.
		return s.replace("'", "''");
	}

    /**
     * Adds a row to the database instance.
     * 
     * @param table the table name
     * @param values the database columns data
     * @return the result of {@link SQLiteDatabase#insert(String, String, ContentValues)}
     */
    public static long insertRow(String table, ContentValues values) {
        // Returns the new row id, or -1 on failure. The manager must be resumed, otherwise
        // writeDb() returns null.
        return writeDb().insert(table, null, values);
    }

    /**
     * Updates the row containing the specified row identifier.
     * 
     * @param table the table name
     * @param id the row identifier
     * @param values referenced values overriding the ones stored in the database
     */
    public static void updateRow(String table, long id, ContentValues values) {
        // The id is bound to the '?' of WHERE_ID. A missing id updates nothing.
        writeDb().update(table, values, WHERE_ID, new String[] {Long.toString(id)});
    }

    /**
     * Deletes the row containing the specified row identifier.
     * 
     * @param table the table name
     * @param id the row identifier
     */
    public static void deleteRow(String table, long id) {
        writeDb().delete(table, WHERE_ID, new String[] { Long.toString(id) });
    }

    /**
     * Queries the readable database. The caller is responsible for closing
     * the returned cursor.
     * 
     * @param table the table name
     * @param columns the database columns which the query targets to
     * @param cursorSel the expression that places constraints to the query
     * @param selArgs (optional) argument of the matching expression
     * @param order (optional) the order columns of the response
     * @return the {@link Cursor} object which enables read access
     */
    public static Cursor queryRows(String table, String[] columns, String cursorSel, 
    						String[] selArgs, String order) {
        // selArgs bind to the '?' placeholders of cursorSel in order.
        return readDb().query(table, columns, cursorSel, selArgs, null, null, order);
    }
    
    /**
     * Closes the given cursor.
     * 
     * @param cursor the cursor to close
     */
    public static void closeCursor(Cursor cursor) {
        cursor.close();
    }
    
    /**
     * Drops and re-creates the table.
     * 
     * @param db the database instance
     * @param oldVersion the previous version
     * @param newVersion the present version
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Dropping first is required, because onCreate ignores the failure when the table already
    	// exists. All rows are lost.
    	db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    	onCreate(db);
	}

    /**
     * Creates the table.
     * 
     * @param db the database instance
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
    	// Any failure is swallowed, so invalid column definitions silently leave the table
    	// uncreated.
    	try {
    	db.execSQL("CREATE TABLE " + getTableName() + "(" + getColumns() + ")");
    	} catch(Exception e) {
			// failures, e.g. an existing table, are ignored
		}
	}

    /**
     * Returns the column definitions of the table.
     * 
     * @return the column configuration data
     */
    protected abstract String getColumns();

    /**
     * Returns the name of the table.
     * 
     * @return table name
     */
    protected abstract String getTableName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see LifecycleAdapter#onStart()
	 */
	@Override
	public void onStart() {
		// Must run before the manager first opens the database, so that onCreate and onUpgrade
		// reach this table.
		DatabaseManager.getInstance().addListener(this);
	}

    /**
     * Returns the readable database.
     */
   	protected static SQLiteDatabase readDb() {
   		return DatabaseManager.getInstance().getReadableDb();
       }

    /**
     * Returns the writable database.
     */
  	protected static SQLiteDatabase writeDb() {
  		return DatabaseManager.getInstance().getWritableDb();
      }
	
    // selection used to address a particular row by its id
    public static String WHERE_ID = "_id = ?";
}
