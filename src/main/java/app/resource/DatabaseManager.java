package app.resource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.rennoro.xp.activity.App;

public class DatabaseManager extends LifecycleAdapter {

	public interface DbListener {
		
		void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion);
		void onCreate(SQLiteDatabase db);
	}

	public class DbHelper extends SQLiteOpenHelper {
		

		/**
		 * Creates a new instance.
		 * 
		 */
		public DbHelper(Context context) {
			// Raising the version makes SQLiteOpenHelper call onUpgrade. Each DbTable handles that
			// by dropping and recreating its table, which loses its rows.
			super(context, "rennoro.db", null, 13);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
		 * sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only listeners added before the database is first opened get their tables created.
			for (DbListener listener : listeners) {
				listener.onCreate(db);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.
		 * sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (DbListener listener : listeners) {
				listener.onUpgrade(db, oldVersion, newVersion);
			}	
		}
	}
	
	// database; implemented as a singleton
	private static final DatabaseManager INSTANCE = new DatabaseManager();

    // system db object; handles all database ops
    private DbHelper helper;
	private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;
    private final ArrayList<DbListener> listeners = new ArrayList<DbListener>();

    /**
     * Returns the singleton instance.
     */
    public static synchronized DatabaseManager getInstance() {
    	return INSTANCE;
    }
    
    /*
     * (non-Javadoc)
     * @see LifecycleAdapter#onStart()
     */
    @Override
    public synchronized void onStart() {
    	// Must run before onResume, because helper is null until then.
    	helper = new DbHelper(App.getAppContext());
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see LifecycleAdapter#onPause()
	 */
	@Override
	public synchronized void onPause() {
		// Requires a prior onResume. Both handles are closed and nulled, so callers must not keep
		// them across a pause; the getters return null until the next onResume.
		writeDb.close();
		writeDb = null;
      	readDb.close();
      	readDb = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see LifecycleAdapter#onResume()
	 */
	@Override
	public synchronized void onResume() {
		writeDb = helper.getWritableDatabase();
		readDb = helper.getReadableDatabase();
	}

	/**
	 * @param listener the listener to notify on database creation and upgrade
	 */
	public void addListener(DbListener listener) {
		// Not synchronized; add listeners before onResume opens the database.
		listeners.add(listener);
	}

    /**
     * Returns the readable database object.
     */
    public synchronized SQLiteDatabase getReadableDb() {
		return readDb;
    }

    /**
     * Returns the writable database object.
     */
    public synchronized SQLiteDatabase getWritableDb() {
    	return writeDb;
    }
}
