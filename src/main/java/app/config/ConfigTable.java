/*
 * Maps rows of the "Config" table to ProgramConfig objects and back. It offers lookups by id,
 * column, name, location, ancestor path, category and context spec, plus insert, replace and
 * delete. The instance methods that write rows also call clearCaches, so the query cache and tag
 * map are rebuilt on the next read. Import and export each use a short-lived PrologSystem: a hook
 * sends stream opens to ResourceProvider, configs pass through the stream as terms, and the system
 * is destroyed afterwards. Most scans go through forEachMatch and forEachRow, which build one
 * ProgramConfig per cursor row and hand it to a RowVisitor.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import components.AppComponents;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;
import org.rennoro.xp.config.RunConfigsActivity;

import prolog.PrologObject;
import prolog.PrologStream;
import prolog.PrologSystem;
import prolog.PrologTerm;

import app.resource.DbTable;
import app.resource.ResourceProvider;
import app.resource.ResourceUtils;

import app.common.PathUtils;

import settings.AppSettings;

/**
 * CRUD operations for the program configuration table.
 */
public class ConfigTable extends DbTable {
    /**
     * Settings flag key that onResume reads and then sets, so the bundled config asset is imported
     * only while the flag is still false.
     */
    private static final String IMPORTED_FLAG = "g";

    /**
     * Shared instance returned by getInstance; importTerms clears this instance's caches after
     * importing.
     */
    private static final ConfigTable INSTANCE = new ConfigTable();

    /**
     * Parameterised where clauses; callers bind the looked-up value as the only selection
     * argument.
     */
    public static String nameClause = "name = ?";
    public static String locationClause = "location = ?";

    /**
     * Expands to the literal clause category = 'Tool', which selects the rows that loadTags and
     * findByTagAndValue scan for context specs.
     */
    private static final String categoryClause = String.format("%s = '%s'",
        "category", "Tool");

    /**
     * Holds the fixed values that createPresets turns into unsaved ProgramConfig objects.
     */
    static class Preset {
        String name;
        String location;
        String goal;
        String category;

        Preset(String name, String location, String goal, String category) {
            this.name = name;
            this.location = location;
            this.goal = goal;
            this.category = category;
        }
    }

    /**
     * createPresets returns one config per element, in this order.
     */
    private static final Preset[] presets = {
        new Preset("User Guide", "asset:/help/guide/guide.ql", "main", "Help"),
        new Preset("Learn Prolog Now!", "asset:/help/books/learn-prolog-now.pl", "main", "Book")
    };

    /**
     * Pattern-to-arity map filled lazily by getTags; null means it must be rebuilt from the table.
     */
    private Map<String, String> cachedTags;
    /**
     * Results of findByTagAndValue keyed by tag and value joined as one string.
     */
    private final Map<String, ProgramConfig[]> queryCache = new HashMap<>();

    private void clearCaches() {
        queryCache.clear();
        cachedTags = null;
    }

    public ProgramConfig[] findCached(String key, String value) {
        // For key "build" and value "x" the cache key is "buildx"; a null value becomes the text
        // "null" in the key.
        String cacheKey = key + value;
        ProgramConfig[] configs = queryCache.get(cacheKey);
        // Cached arrays are shared between callers and stay until clearCaches runs from
        // deleteEntry, replaceEntry, insertEntry or importTerms.
        if (configs == null) {
            configs = ConfigTable.findByTagAndValue(key, value);
            queryCache.put(cacheKey, configs);
        }
        return configs;
    }

    /**
     * Inserts the row at once and stores the id returned by insertRow on the config, using a
     * display name derived from the location.
     */
    public static ProgramConfig createConfig(String location) {
        String name = ResourceUtils.resolveDisplayName(location);
        ProgramConfig config = new ProgramConfig(name, location);
        config.setId(DbTable.insertRow("Config", config.toContentValues()));
        return config;
    }

    /**
     * Scans only Tool rows; when two build specs share a pattern, the row read later overwrites
     * the earlier arity.
     */
    private static Map<String, String> loadTags() {
        Cursor cursor = DbTable.readDb().query("Config", null, ConfigTable.categoryClause,
            null, null, null, null);
        Map<String, String> tags = new HashMap<>();
        forEachRow(cursor, config -> collectTags(tags, config));
        cursor.close();
        return tags;
    }

    public void deleteEntry(long id) {
        DbTable.deleteRow("Config", id);
        clearCaches();
    }

    /**
     * Writes every row as a term followed by a newline and returns how many were written, or 0
     * when the destination stream does not open.
     */
    public static int exportTerms(String destPath) {
        PrologSystem system = AppComponents.createSystem(33);
        String parentPath = PathUtils.getParentPath(destPath);
        // The system's user directory becomes the destination's parent folder.
        system.setUserDirectory(parentPath);
        // Opens requested by the stream go to ResourceProvider, and a null result is reported as
        // handle 0. portrayMessage returns 0 for every message.
        PrologSystem.PrologHook hook = new PrologSystem.PrologHook() {
            @Override
            public long openSourceSink(String path, int flags, int encoding) {
                PrologObject obj = ResourceProvider.getInstance().open(system, path, flags, encoding);
                return obj != null ? obj.getHandle() : 0L;
            }
            @Override
            public int portrayMessage(int value, String name) {
                return 0;
            }
        };
        system.addListener(hook);
        // One-element array so the visitor lambda can increment the count.
        int[] counter = { 0 };
        PrologStream stream = system.newStream();
        // Rows are written only when open returns 0.
        if (stream.open(destPath, 1, 0) == 0) {
            forEachMatch(null, null, config -> writeTerm(system, stream, counter, config));
            stream.close(0);
        }
        // The listener is removed before the system is destroyed.
        system.removeListener(hook);
        system.destroy();
        return counter[0];
    }

    /**
     * Only specs named "build" add entries. Each of their patterns maps to the spec's arity as a
     * decimal string, so arity 2 stores "2". Always returns 0, so the scan continues.
     */
    private static int collectTags(Map<String, String> tags, ProgramConfig config) {
        ContextSpec spec = config.getContextSpec();
        if (spec != null) {
            String name = spec.getName();
            if (name.equals("build")) {
                String[] patterns = spec.getPatterns();
                for (String pattern : patterns) {
                    tags.put(pattern, String.valueOf(spec.getArity()));
                }
            }
        }
        return 0;
    }

    /**
     * Keeps the order of collectWithParents, so matches for the exact location come before those
     * for its ancestors.
     */
    public static ProgramConfig[] findEnabled(String location) {
        List<ProgramConfig> configs = collectWithParents(location);
        Iterator<ProgramConfig> iter = configs.iterator();
        while (iter.hasNext()) {
            ProgramConfig config = iter.next();
            // Only configs whose location is a directory are kept.
            if (!config.isDirectoryLocation()) {
                iter.remove();
            }
        }
        return configs.toArray(new ProgramConfig[0]);
    }

    /**
     * Returns 0 so forEachRow moves on to the next row after each term.
     */
    private static int writeTerm(PrologSystem system, PrologStream stream, int[] counter,
                                  ProgramConfig config) {
        int maxdepth = 1200;
        stream.writeTerm(config.toTerm(system), maxdepth, 29);
        stream.nl();
        counter[0]++;
        return 0;
    }

    /**
     * Sorts by name with String.compareTo, which is case-sensitive, so "Zed" sorts before "apple".
     */
    public static ProgramConfig[] findByCategory(String category) {
        List<ProgramConfig> configs = new ArrayList<>();
        forEachMatch("category = ?", new String[]{ category }, config -> addToList(configs, config));
        Collections.sort(configs, (o1, o2) -> compareByName(o1, o2));
        return configs.toArray(new ProgramConfig[0]);
    }

    /**
     * The column name is placed into the SQL text while the value is bound as an argument. Rows
     * keep the order the query returns, and an empty array means no match.
     */
    public static ProgramConfig[] findByColumn(String column, String value) {
        SQLiteDatabase db = DbTable.readDb();
        Cursor cursor = db.query("Config", null, column + " = ?", new String[]{ value }, null, null, null);
        ProgramConfig[] configs = new ProgramConfig[cursor.getCount()];
        for (int i = 0; i < configs.length; i++) {
            cursor.moveToPosition(i);
            configs[i] = new ProgramConfig(cursor);
        }
        cursor.close();
        return configs;
    }

    public static ProgramConfig[] findByTag(String tag) {
        return findByTagAndValue(tag, null);
    }

    /**
     * Scans Tool rows and keeps those whose spec name equals tag and, when test is not null, whose
     * spec matches test. The result is sorted by ascending context arity; Collections.sort is
     * stable, so configs with equal arity keep query order.
     */
    public static ProgramConfig[] findByTagAndValue(String tag, String test) {
        List<ProgramConfig> configs = new ArrayList<>();
        forEachMatch(categoryClause, null, config -> matchesTag(tag, test, configs, config));
        Collections.sort(configs, (o1, o2) -> compareByRank(o1, o2));
        return configs.toArray(new ProgramConfig[0]);
    }

    /**
     * Returns the first matching row, or null when none match.
     */
    public static ProgramConfig findByLocation(String location) {
        ProgramConfig[] configs = ConfigTable.findByColumn("location", location);
        return configs.length > 0 ? configs[0] : null;
    }

    /**
     * Returns the first row with this name, or null.
     */
    public static ProgramConfig findByName(String name) {
        ProgramConfig[] configs = ConfigTable.findByColumn("name", name);
        return configs.length > 0 ? configs[0] : null;
    }

    public static ProgramConfig[] findWithParents(String location) {
        return collectWithParents(location).toArray(new ProgramConfig[0]);
    }

    /**
     * Queries the exact location, then each parent from getParentPath until it returns null. For a
     * location whose parents are p1 then p2, the list holds rows for the location, then p1, then
     * p2.
     */
    private static List<ProgramConfig> collectWithParents(String location) {
        SQLiteDatabase db = DbTable.readDb();
        List<ProgramConfig> list = new LinkedList<>();
        do {
            Cursor cursor = db.query("Config", null, locationClause, new String[]{ location }, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new ProgramConfig(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            location = PathUtils.getParentPath(location);
        } while (location != null);
        return list;
    }

    /**
     * Stops at the first nonzero visitor result and returns it, or returns 0 after the last row.
     * The caller closes the cursor.
     */
    private static int forEachRow(Cursor cursor, RowVisitor visitor) {
        if (cursor.moveToFirst()) {
            do {
                int result = visitor.visit(new ProgramConfig(cursor));
                if (result != 0) {
                    return result;
                }
            } while (cursor.moveToNext());
        }
        return 0;
    }

    /**
     * Closes the cursor after the visit, including when a visitor stops early.
     */
    private static int forEachMatch(String where, String[] whereArgs, RowVisitor visitor) {
        Cursor cursor = DbTable.queryRows("Config", null, where, whereArgs, null);
        int result = forEachRow(cursor, visitor);
        cursor.close();
        return result;
    }

    public static int forEachAll(RowVisitor visitor) {
        return forEachMatch(null, null, visitor);
    }

    private static int addToList(List<ProgramConfig> configs, ProgramConfig config) {
        configs.add(config);
        return 0;
    }

    private static int compareByName(ProgramConfig o1, ProgramConfig o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * Builds an unsaved entry whose name is the localized about string.
     */
    public static ProgramConfig createAboutEntry() {
        String name = App.getAppContext().getString(R.string.about);
        return createEntry(name, "asset:/help/about/about.pl", "main", "Info");
    }

    /**
     * Returns null unless exactly one row has this id.
     */
    public static ProgramConfig findById(long rowId) {
        SQLiteDatabase db = DbTable.readDb();
        Cursor cursor = db.query("Config", null, WHERE_ID,
            new String[]{ Long.toString(rowId) }, null, null, null);
        ProgramConfig config = null;
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            config = new ProgramConfig(cursor);
        }
        cursor.close();
        return config;
    }

    /**
     * Returns the stored row for this location, or inserts a new one via createConfig.
     */
    public static ProgramConfig findOrCreate(String location) {
        ProgramConfig config = findByLocation(location);
        if (config == null) {
            config = createConfig(location);
        }
        return config;
    }

    public static ConfigTable getInstance() {
        return INSTANCE;
    }

    /**
     * Orders by getContextArity, smallest first.
     */
    private static int compareByRank(ProgramConfig o1, ProgramConfig o2) {
        return Integer.compare(o1.getContextArity(), o2.getContextArity());
    }

    /**
     * Builds an unsaved config with no id and terminal set to "Web".
     */
    private static ProgramConfig createEntry(String name, String location, String goal, String category) {
        ProgramConfig config = new ProgramConfig(name, location);
        config.setGoal(goal);
        config.setCategory(category);
        config.setTerminal("Web");
        return config;
    }

    public static ProgramConfig[] createPresets() {
        ProgramConfig[] configs = new ProgramConfig[presets.length];
        for (int i = 0; i < presets.length; i++) {
            Preset preset = presets[i];
            configs[i] = ConfigTable.createEntry(preset.name, preset.location, preset.goal, preset.category);
        }
        return configs;
    }

    /**
     * Category is the empty string, so findByCategory matches it only when asked for "".
     */
    public static ProgramConfig createWelcomeEntry() {
        String name = App.getAppContext().getString(R.string.welcome);
        return createEntry(name, "asset:/help/welcome/welcome.pl", "main(Connectivity)", "");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryCursor(String column, String[] columns, String value) {
        return DbTable.queryRows("Config", columns, column + " = ?", new String[] { value }, null);
    }

    /**
     * The clause is passed as given with no selection arguments.
     */
    public static ProgramConfig[] findWhere(String whereClause) {
        SQLiteDatabase db = DbTable.readDb();
        Cursor cursor = db.query("Config", null, whereClause, null, null, null, null);
        ProgramConfig[] configs = new ProgramConfig[cursor.getCount()];
        for (int i = 0; i < configs.length; i++) {
            cursor.moveToPosition(i);
            configs[i] = new ProgramConfig(cursor);
        }
        cursor.close();
        return configs;
    }

    public void replaceEntry(long id, ProgramConfig config) {
        DbTable.updateRow("Config", id, config.toContentValues());
        clearCaches();
    }

    /**
     * Stores the new row id on the passed config before the caches are cleared.
     */
    public void insertEntry(ProgramConfig config) {
        config.setId(DbTable.insertRow("Config", config.toContentValues()));
        clearCaches();
    }

    /**
     * Import program configurations from a configuration file, inserting new
     * ones and updating those with the same name, returning the number of
     * programs imported.
     */
    public static int importTerms(String location) {
        PrologSystem system = AppComponents.createSystem(33);
        String parentPath = PathUtils.getParentPath(location);
        system.setUserDirectory(parentPath);
        PrologSystem.PrologHook hook = new PrologSystem.PrologHook() {
            @Override
            public long openSourceSink(String path, int flags, int encoding) {
                PrologObject obj = ResourceProvider.getInstance().open(system, path, flags, encoding);
                return obj != null ? obj.getHandle() : 0L;
            }
            @Override
            public int portrayMessage(int value, String name) {
                return 0;
            }
        };
        system.addListener(hook);
        // Ensures only the name of the first config imported is passed to rememberConfigName.
        boolean importedFirst = false;
        int count = 0;
        PrologStream stream = system.newStream();
        // When the source does not open, nothing is read and the method returns 0.
        if (stream.open(location, 0, 0) == 0) {
            SQLiteDatabase db = DbTable.writeDb();
            int flags = 2176;
            // Reading stops at the first term whose isEndOfFile is true, and that term is never
            // passed to fromTerm.
            for (PrologTerm term = stream.readTerm(flags); !term.isEndOfFile();
                        term = stream.readTerm(flags)) {
                // Terms for which fromTerm returns null are skipped and not counted.
                ProgramConfig config = ProgramConfig.fromTerm(system, term);
                if (config != null) {
                    count++;
                    ContentValues values = config.toContentValues();
                    // Matches on name: the first row with that name is updated by its _id;
                    // otherwise a new row is inserted.
                    Cursor cursor = db.query("Config", null, nameClause,
                        new String [] { config.getName() }, null, null, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        db.update("Config", values, WHERE_ID, new String [] { Integer.toString(id) });
                    } else {
                        db.insert("Config", null, values);
                    }
                    cursor.close();
                    if (!importedFirst) {
                        RunConfigsActivity.rememberConfigName(config.getName());
                        importedFirst = true;
                    }
                }
            }
            stream.close(0);
        }
        system.removeListener(hook);
        system.destroy();
        // Runs even when the stream did not open, so the next lookups read the table again.
        getInstance().clearCaches();
        return count;
    }

    @Override
    protected String getColumns() {
        // Schema columns with their SQLite types; _id is the integer primary key used by WHERE_ID
        // lookups.
        return "_id INTEGER PRIMARY KEY,name TEXT,location TEXT,goal TEXT,program_arguments TEXT,working_directory TEXT,initial_capacity TEXT,load_factor TEXT,heap_min_size INTEGER,heap_max_size INTEGER,heap_gc_margin INTEGER,stack_min_size INTEGER,stack_max_size INTEGER,trail_min_size INTEGER,trail_max_size INTEGER,category TEXT,context TEXT,terminal TEXT,label TEXT,autostart INTEGER";
    }

    @Override
    protected String getTableName() {
        return "Config";
    }

    @Override
    public void onResume() {
        // Imports from "asset:/config" only while the flag is false, then sets it, so later
        // resumes skip the import.
        boolean done = AppSettings.getFlag(IMPORTED_FLAG, false);
        if (!done) {
            importTerms("asset:/config");
            AppSettings.setFlag(IMPORTED_FLAG, true);
        }
    }

    /**
     * Returns the cached map itself, so every caller shares one instance until a write clears it.
     */
    public Map<String, String> getTags() {
        if (cachedTags == null) {
            cachedTags = loadTags();
        }
        return cachedTags;
    }

    /**
     * Adds config to configs when its spec name equals tag and test is null or matched; always
     * returns 0 so the scan goes on.
     */
    private static int matchesTag(String tag, String test,
                                   List<ProgramConfig> configs, ProgramConfig config) {
        ContextSpec spec = config.getContextSpec();
        if (spec != null) {
            String name = spec.getName();
            if (name.equals(tag)) {
                if (test == null || spec.matches(test)) {
                    configs.add(config);
                }
            }
        }
        return 0;
    }

    /**
     * A nonzero return from visit stops forEachRow, and that value is returned from forEachMatch
     * and forEachAll.
     */
    public interface RowVisitor {
        int visit(ProgramConfig config);
    }

}
