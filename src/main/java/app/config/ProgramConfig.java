/*
 * Holds one program's launch configuration: name, location, goal, arguments, database hash sizing,
 * heap, stack and trail sizes, category, context term, terminal type, label and autostart flag.
 * The fields move through an Android Bundle (toBundle, readBundle) and a database row
 * (toContentValues, readCursor), using matching key names. They also move through a Prolog term
 * config(Name, Location, Options): fromTerm feeds each option to applyOption, and toTerm writes
 * back only the options that differ from the defaults set by the two-argument constructor. isValid
 * checks the numeric ranges and term syntax, and as a PluginDescriptor the object names
 * ProcessController as its plugin.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;

import org.rennoro.xp.R;
import org.rennoro.xp.process.ProcessController;

import prolog.PrologFunctor;
import prolog.PrologObject;
import prolog.PrologSystem;
import prolog.PrologTerm;

import app.prolog.TermChecker;

import app.resource.ResourceUtils;

import app.common.PathUtils;

public class ProgramConfig implements PluginDescriptor {

    /**
     * Upper bounds for the memory sizes. applyOption accepts only values below them, and isValid
     * accepts values up to and including them.
     */
    public static final int MAX_TRAIL_MAX_SIZE = 268435;
    public static final int MAX_HEAP_GC_MARGIN = 268435;
    public static final int MAX_HEAP_MIN_SIZE = 268435;
    public static final int MAX_HEAP_MAX_SIZE = 268435;
    public static final int MAX_STACK_MIN_SIZE = 268435;
    public static final int MAX_STACK_MAX_SIZE = 268435;
    public static final int MAX_TRAIL_MIN_SIZE = 268435;

    /**
     * Maps a category display name to its drawable; its keys also supply the list returned by
     * getCategoryNames.
     */
    private static final HashMap<String, Integer> CATEGORY_ICONS;

    /**
     * Database row id, read from the "_id" column or bundle key and set through setId.
     */
    private long id;
    /**
     * Positive means autostart is on. applyOption stores 10, -10, an integer or 0, and
     * toggleAutostart stores 1 or 0.
     */
    private int autostart;
    /**
     * Lazily parsed form of context, filled by getContextSpec.
     */
    private ContextSpec contextSpec;
    /**
     * category holds the display form, for example "Puzzle", and context holds the full text of a
     * context/3 term.
     */
    private String category, context, goal, label, location, name, programArguments;
    private String terminal, workingDirectory;
    /**
     * A max size of 0 means no upper limit was given; isValid then bounds the matching min by the
     * MAX constant instead.
     */
    private int heapGcMargin, heapMaxSize, heapMinSize;
    private int initialCapacity, loadFactor;
    private int stackMaxSize, stackMinSize;
    private int trailMaxSize, trailMinSize;
    private String instanceId;

    static {
        CATEGORY_ICONS = new HashMap<String, Integer>();
        CATEGORY_ICONS.put("Benchmark", R.drawable.category_benchmark);
        CATEGORY_ICONS.put("Book", R.drawable.category_book);
        CATEGORY_ICONS.put("Demo", R.drawable.category_demo);
        CATEGORY_ICONS.put("Game", R.drawable.category_game);
        CATEGORY_ICONS.put("Help", R.drawable.category_help);
        CATEGORY_ICONS.put("Info", R.drawable.category_info);
        CATEGORY_ICONS.put("Notebook", R.drawable.category_notebook);
        CATEGORY_ICONS.put("Puzzle", R.drawable.category_puzzle);
        CATEGORY_ICONS.put("Repl", R.drawable.category_repl);
        CATEGORY_ICONS.put("Tool", R.drawable.category_tool);
    }

    /**
     * The empty entry stands for no terminal, which applyOption produces from terminal(none).
     */
    public static String[] getTerminalTypes() {
        return new String[] {"", "Text", "VT100", "Web",};
    }

    public static boolean isContextTerm(PrologTerm term) {
        return ContextSpec.fromTerm(term) != null;
    }

    /**
     * Casts both keys to String, which holds for the category map that getCategoryNames sorts.
     */
    private static int compareKeys(Object lhs, Object rhs) {
        return ((String) lhs).compareTo((String) rhs);
    }

    /**
     * Lower-cases only the first character and turns each '-' into '_'; for example "VT100"
     * becomes "vT100" and "Tool" becomes "tool". Empty input is returned unchanged.
     */
    public static String toAtomName(String name) {
        int end = name.length();
        if (end == 0) {
            return name;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(Character.toLowerCase(name.charAt(0)));
        for (int i = 1; i < end; i++) {
            char ch = name.charAt(i);
            if (ch == '-') {
                ch = '_';
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Mirror of toAtomName: upper-cases the first character and turns each '_' into '-'. For
     * example "vT100" becomes "VT100" and "none" becomes "None".
     */
    public static String toDisplayName(String atom) {
        int end = atom.length();
        if (end == 0) {
            return atom;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(Character.toUpperCase(atom.charAt(0)));
        for (int i = 1; i < end; i++) {
            char ch = atom.charAt(i);
            if (ch == '_') {
                ch = '-';
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Both ends are inclusive.
     */
    private static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned on a
     * row.
     */
    public ProgramConfig(Cursor cursor) {
        readCursor(cursor);
    }

    public ProgramConfig(Bundle bundle) {
        readBundle(bundle);
    }

    /**
     * These defaults are the values toTerm compares against when it leaves options out. A change
     * here must be matched there, or round trips through terms would alter settings. The max sizes
     * and autostart stay 0.
     */
    public ProgramConfig(String name, String location) {
        this.name = name;
        this.location = location;
        this.goal = "main";
        this.programArguments = "";
        this.workingDirectory = "";
        this.initialCapacity = 12;
        this.loadFactor = 75;
        this.heapMinSize = 16;
        this.heapGcMargin = 24;
        this.stackMinSize = 8;
        this.trailMinSize = 4;
        this.category = "";
        this.context = "";
        this.terminal = "Text";
        this.label = "";
    }

    public ProgramConfig(ProgramConfig config) {
        copyFrom(config);
    }

    /**
     * Uses the same keys that toBundle writes. instanceId and the cached contextSpec are not
     * restored; getContextSpec reparses on demand.
     */
    private void readBundle(Bundle bundle) {
        id = bundle.getLong("_id");
        name = bundle.getString("name");
        location = bundle.getString("location");
        goal = bundle.getString("goal");
        programArguments = bundle.getString("program_arguments");
        workingDirectory = bundle.getString("working_directory");
        initialCapacity = bundle.getInt("initial_capacity");
        loadFactor = bundle.getInt("load_factor");
        heapMinSize = bundle.getInt("heap_min_size");
        heapMaxSize = bundle.getInt("heap_max_size");
        heapGcMargin = bundle.getInt("heap_gc_margin");
        stackMinSize = bundle.getInt("stack_min_size");
        stackMaxSize = bundle.getInt("stack_max_size");
        trailMinSize = bundle.getInt("trail_min_size");
        trailMaxSize = bundle.getInt("trail_max_size");
        category = bundle.getString("category");
        context = bundle.getString("context");
        terminal = bundle.getString("terminal");
        label = bundle.getString("label");
        autostart = bundle.getInt("autostart");
    }

    /**
     * Column names match toContentValues, plus "_id", which toContentValues does not write.
     */
    private void readCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        location = cursor.getString(cursor.getColumnIndex("location"));
        goal = cursor.getString(cursor.getColumnIndex("goal"));
        programArguments = cursor.getString(cursor.getColumnIndex("program_arguments"));
        workingDirectory = cursor.getString(cursor.getColumnIndex("working_directory"));
        initialCapacity = cursor.getInt(cursor.getColumnIndex("initial_capacity"));
        loadFactor = cursor.getInt(cursor.getColumnIndex("load_factor"));
        heapMinSize = cursor.getInt(cursor.getColumnIndex("heap_min_size"));
        heapMaxSize = cursor.getInt(cursor.getColumnIndex("heap_max_size"));
        heapGcMargin = cursor.getInt(cursor.getColumnIndex("heap_gc_margin"));
        stackMinSize = cursor.getInt(cursor.getColumnIndex("stack_min_size"));
        stackMaxSize = cursor.getInt(cursor.getColumnIndex("stack_max_size"));
        trailMinSize = cursor.getInt(cursor.getColumnIndex("trail_min_size"));
        trailMaxSize = cursor.getInt(cursor.getColumnIndex("trail_max_size"));
        category = cursor.getString(cursor.getColumnIndex("category"));
        context = cursor.getString(cursor.getColumnIndex("context"));
        terminal = cursor.getString(cursor.getColumnIndex("terminal"));
        label = cursor.getString(cursor.getColumnIndex("label"));
        autostart = cursor.getInt(cursor.getColumnIndex("autostart"));
    }

    /**
     * Reads config(Name, Location, Options). It returns null when the term is not config/3, when
     * the name or location is not an atom, or when the location is empty. The location is made
     * absolute here, and toTerm makes it relative again. Options are applied over the constructor
     * defaults, so an option that applyOption rejects leaves its default in place.
     */
    public static ProgramConfig fromTerm(PrologSystem system, PrologTerm term) {
        if (!term.isCompound()) {
            return null;
        }
        PrologFunctor functor = term.getFunctor();
        if (!functor.matches("config", 3)) {
            return null;
        }
        PrologTerm arg1 = term.getArg(1); // config(name, location, options)
        if (!arg1.isAtom()) {
            return null;
        }
        String name = arg1.getFunctor().getName();
        arg1 = term.getArg(2);
        if (!arg1.isAtom()) {
            return null;
        }
        String location = arg1.getFunctor().getName();
        if (location.isEmpty()) {
            return null;
        }
        location = system.absolutePath(location);
        ProgramConfig config = new ProgramConfig(name, location);
        arg1 = term.getArg(3);
        int size = arg1.length();
        // An empty or non-list options argument yields the defaults.
        if (size <= 0) {
            return config;
        }
        PrologTerm option;
        // length above 0 guarantees a first cell; the loop stops once the tail is no longer a list
        // cell.
        do {
            option = arg1.getArg(1);
            config.applyOption(option);
            arg1 = arg1.getArg(2);
        } while (arg1.isList());
        return config;
    }

    /**
     * Builds a new array on each call, sorted alphabetically, so "Benchmark" comes first and
     * "Tool" last.
     */
    public static String[] getCategoryNames() {
        String[] names = CATEGORY_ICONS.keySet().toArray(new String[0]);
        Arrays.sort(names, (lhs, rhs) -> compareKeys(lhs, rhs));
        return names;
    }

    /**
     * An unknown or empty category falls back to the demo icon.
     */
    public static int getCategoryIcon(String category) {
        Integer iconId = CATEGORY_ICONS.get(category);
        return iconId == null ? R.drawable.category_demo : iconId;
    }

    public int getStackMinSize() {
        return stackMinSize;
    }

    public String getTerminal() {
        return terminal;
    }

    public int getTrailMaxSize() {
        return trailMaxSize;
    }

    public int getTrailMinSize() {
        return trailMinSize;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public boolean isDirectoryLocation() {
        return PathUtils.isDirectory(location);
    }

    /**
     * Only positive values count, so the -10 from autostart(false) and 0 both read as off.
     */
    public boolean isAutostart() {
        return autostart > 0;
    }

    public boolean isFileLocation() {
        return ResourceUtils.isFile(location);
    }

    /**
     * The memory ranges depend on their max. With a max of 0, the min only has to lie between 4
     * and the MAX constant. Otherwise the min must lie between 4 and the max, and the max between
     * the min and the MAX constant. For example heapMinSize 16 with heapMaxSize 8 fails, because
     * inRange(16, 4, 8) is false. dbase accepts capacity 8 to 20 and load 50 to 100 here. An empty
     * context passes, because ContextSpec.validate returns null for it.
     */
    public boolean isValid() {
        return !name.isEmpty() && !location.isEmpty() && TermChecker.getGoalError(goal) == null && 
                inRange(initialCapacity, 8, 20) &&
                inRange(loadFactor, 50, 100) &&
                inRange(heapMinSize, 4, heapMaxSize == 0 ? MAX_HEAP_MIN_SIZE : heapMaxSize) &&
                (heapMaxSize == 0 || inRange(heapMaxSize, heapMinSize, MAX_HEAP_MAX_SIZE)) &&
                inRange(stackMinSize, 4, stackMaxSize == 0 ? MAX_STACK_MIN_SIZE : stackMaxSize) &&
                (stackMaxSize == 0 || inRange(stackMaxSize, stackMinSize, MAX_STACK_MAX_SIZE)) &&
                inRange(trailMinSize, 4, trailMaxSize == 0 ? MAX_TRAIL_MIN_SIZE : trailMaxSize) &&
                (trailMaxSize == 0 || inRange(trailMaxSize, trailMinSize, MAX_TRAIL_MAX_SIZE)) && 
                inRange(heapGcMargin, 4, MAX_HEAP_GC_MARGIN) &&
                ContextSpec.validate(context) == null && TermChecker.getTermError(label) == null;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Non-compound terms, unknown keys, wrong arities and out-of-range values are ignored, leaving
     * the current fields as they were.
     */
    public void applyOption(PrologTerm term) {
        if (!term.isCompound()) {
            return;
        }
        PrologFunctor functor = term.getFunctor();
        String key = functor.getName();
        int arity = functor.getArity();
        PrologTerm[] args = term.getArgs();
        switch (key) {
            case "category":
            // One case serves both keys because the arity tells them apart. category(puzzle)
            // stores "Puzzle". A three-argument term must pass isContextTerm, which also checks
            // for the functor context, so a category/3 term is dropped. For context, the whole
            // term's text is stored, not only its arguments.
            case "context": // category takes 1 argument, context 3
                if (arity == 1 && args[0].isAtom()) {
                    category = toDisplayName(args[0].getFunctor().getName());
                } else if (arity == 3 && isContextTerm(term)) {
                    context = term.getText();
                }
                break;
            case "goal": // goal(goal)
                if (arity == 1) {
                    // The goal is kept as the text of any term; isValid checks it later through
                    // TermChecker.getGoalError.
                    goal = args[0].getText();
                }
                break;
            case "heap": // heap(min, max, gc margin)
                if (arity == 3 && args[0].isInteger() && args[1].isInteger() &&
                        args[2].isInteger()) {
                    // Example: heap(32, 0, 24) sets min 32, leaves max unset and sets the margin
                    // to 24, while heap(2, 0, 24) changes nothing because min is below 4.
                    int min = args[0].getInt();
                    int max = args[1].getInt();
                    int gcMargin = args[2].getInt();
                    // All three values are applied together or not at all. A max of 0 means unset.
                    // min is not compared against max here; isValid does that.
                    if (min >= 4 && min < MAX_HEAP_MIN_SIZE &&
                            (max == 0 || max >= 4) && max < MAX_HEAP_MAX_SIZE &&
                            gcMargin >= 4 && gcMargin < MAX_HEAP_GC_MARGIN) {
                        heapMinSize = min;
                        heapMaxSize = max;
                        heapGcMargin = gcMargin;
                    }
                }
                break;
            case "stack": // stack(min, max)
                if (arity == 2 && args[0].isInteger() && args[1].isInteger()) {
                    int min = args[0].getInt();
                    int max = args[1].getInt();
                    // Same rule as heap without the margin. Both values change together, and a max
                    // of 0 leaves the stack unbounded by the config.
                    if (min >= 4 && min < MAX_STACK_MIN_SIZE &&
                            (max == 0 || max >= 4) && max < MAX_STACK_MAX_SIZE) {
                        stackMinSize = min;
                        stackMaxSize = max;
                    }
                }
                break;
            case "trail": // trail(min, max)
                if (arity == 2 && args[0].isInteger() && args[1].isInteger()) {
                    int min = args[0].getInt();
                    int max = args[1].getInt();
                    // Same pairing rule as stack, applied to the trail sizes.
                    if (min >= 4 && min < MAX_TRAIL_MIN_SIZE &&
                            (max == 0 || max >= 4) && max < MAX_TRAIL_MAX_SIZE) {
                        trailMinSize = min;
                        trailMaxSize = max;
                    }
                }
                break;
            case "program_arguments": // program_arguments(params)
                if (arity == 1 && args[0].isAtom()) {
                    programArguments = args[0].getFunctor().getName();
                }
                break;
            case "dbase": // dbase(size, load)
                if (arity == 2 && args[0].isInteger() && args[1].isInteger()) {
                    int capacity = args[0].getInt();
                    int load = args[1].getInt();
                    // Accepts capacity 8 to 19 and load 50 to 99; otherwise both keep their
                    // previous values.
                    if (capacity >= 8 && capacity < 20 &&
                            load >= 50 && load < 100) {
                        initialCapacity = capacity;
                        loadFactor = load;
                    }
                }
                break;
            case "working_directory": // working_directory(dir)
                if (arity == 1 && args[0].isAtom()) {
                    workingDirectory = args[0].getFunctor().getName();
                }
                break;
            case "terminal": // terminal(type)
                if (arity == 1 && args[0].isAtom()) {
                    // Stored in display form, for example terminal(web) gives "Web", and
                    // terminal(none) becomes the empty string listed by getTerminalTypes.
                    terminal = toDisplayName(args[0].getFunctor().getName());
                    if ("None".equals(terminal)) {
                        terminal = "";
                    }
                }
                break;
            case "label": // label(text)
                // isAtomic lets a number as well as an atom through; its text form is stored.
                if (arity == 1 && args[0].isAtomic()) {
                    label = args[0].getText();
                }
                break;
            case "autostart": // autostart(spec)
                if (arity == 1) {
                    // 10 when the argument passes isBoolean and isTrue. It is -10 when it passes
                    // isBoolean but not isTrue. Otherwise the value comes from getInt when isInteger
                    // holds, and is 0 when it does not.
                    int result = 10;
                    if (!args[0].isBoolean()) {
                        result = args[0].isInteger() ? args[0].getInt() : 0;
                    } else if (!args[0].isTrue()) {
                        result = -10;
                    }
                    autostart = result;
                }
                break;
        }
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    /**
     * Keys must stay in step with readBundle. instanceId and the cached contextSpec are not
     * included.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("_id", id);
        bundle.putString("name", name);
        bundle.putString("location", location);
        bundle.putString("goal", goal);
        bundle.putString("program_arguments", programArguments);
        bundle.putString("working_directory", workingDirectory);
        bundle.putInt("initial_capacity", initialCapacity);
        bundle.putInt("load_factor", loadFactor);
        bundle.putInt("heap_min_size", heapMinSize);
        bundle.putInt("heap_max_size", heapMaxSize);
        bundle.putInt("heap_gc_margin", heapGcMargin);
        bundle.putInt("stack_min_size", stackMinSize);
        bundle.putInt("stack_max_size", stackMaxSize);
        bundle.putInt("trail_min_size", trailMinSize);
        bundle.putInt("trail_max_size", trailMaxSize);
        bundle.putString("category", category);
        bundle.putString("context", context);
        bundle.putString("terminal", terminal);
        bundle.putString("label", label);
        bundle.putInt("autostart", autostart);
        return bundle;
    }

    /**
     * The id is not written; readCursor takes it from the "_id" column.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("location", location);
        values.put("goal", goal);
        values.put("program_arguments", programArguments);
        values.put("working_directory", workingDirectory);
        values.put("initial_capacity", initialCapacity);
        values.put("load_factor", loadFactor);
        values.put("heap_min_size", heapMinSize);
        values.put("heap_max_size", heapMaxSize);
        values.put("heap_gc_margin", heapGcMargin);
        values.put("stack_min_size", stackMinSize);
        values.put("stack_max_size", stackMaxSize);
        values.put("trail_min_size", trailMinSize);
        values.put("trail_max_size", trailMaxSize);
        values.put("category", category);
        values.put("context", context);
        values.put("terminal", terminal);
        values.put("label", label);
        values.put("autostart", autostart);
        return values;
    }

    /**
     * Builds config(Name, Location, Options), the shape fromTerm reads. Each option appears only
     * when its fields differ from the two-argument constructor's defaults, which fromTerm supplies
     * again when the option is absent. The location is written relative to the system, mirroring
     * absolutePath in fromTerm.
     */
    public PrologTerm toTerm(PrologSystem system) {
        PrologTerm nameArg = system.newTerm().makeAtom(getName());
        PrologTerm locationArg = system.newTerm().makeAtom(system.relativePath(location));
        ArrayList<PrologTerm> list = new ArrayList<>();
        PrologTerm[] term;
        if (!goal.equals("main")) {
            term = new PrologTerm[1];
            term[0] = system.newTerm(goal, 384);
            list.add(system.newTerm("goal", term));
        }
        if (!programArguments.isEmpty()) {
            term = new PrologTerm[1];
            term[0] = system.newTerm().makeAtom(programArguments);
            list.add(system.newTerm("program_arguments", term));
        }
        if (!workingDirectory.isEmpty()) {
            term = new PrologTerm[1];
            term[0] = system.newTerm().makeAtom(workingDirectory);
            list.add(system.newTerm("working_directory", term));
        }
        if (initialCapacity != 12 || loadFactor != 75) {
            term = new PrologTerm[2];
            term[0] = system.newTerm().makeInteger(initialCapacity);
            term[1] = system.newTerm().makeInteger(loadFactor);
            list.add(system.newTerm("dbase", term));
        }
        // Any one of the three heap values differing from its default makes all three appear
        // together in a single heap/3 option, since applyOption sets them only as a group.
        if (heapMinSize != 16 || heapMaxSize != 0 || heapGcMargin != 24) {
            term = new PrologTerm[3];
            term[0] = system.newTerm().makeInteger(heapMinSize);
            term[1] = system.newTerm().makeInteger(heapMaxSize);
            term[2] = system.newTerm().makeInteger(heapGcMargin);
            list.add(system.newTerm("heap", term));
        }
        if (stackMinSize != 8 || stackMaxSize != 0) {
            term = new PrologTerm[2];
            term[0] = system.newTerm().makeInteger(stackMinSize);
            term[1] = system.newTerm().makeInteger(stackMaxSize);
            list.add(system.newTerm("stack", term));
        }
        if (trailMinSize != 4 || trailMaxSize != 0) {
            term = new PrologTerm[2];
            term[0] = system.newTerm().makeInteger(trailMinSize);
            term[1] = system.newTerm().makeInteger(trailMaxSize);
            list.add(system.newTerm("trail", term));
        }
        if (!category.isEmpty()) {
            term = new PrologTerm[1];
            // Converted back to atom form, for example "Puzzle" becomes puzzle, which applyOption
            // turns back into "Puzzle".
            term[0] = system.newTerm().makeAtom(toAtomName(getCategory()));
            list.add(system.newTerm("category", term));
        }
        if (!context.isEmpty()) {
            // The stored text is reparsed and added as the context/3 term itself, not wrapped,
            // matching how applyOption reads it. Text that does not parse to a valid object is
            // left out.
            PrologObject object = system.newTerm(getContext());
            if (object.isValid()) {
                list.add((PrologTerm) object);
            }
        }
        // "Text" is the default and is omitted. An empty terminal becomes an empty atom, which
        // applyOption reads back as the empty string.
        if (!terminal.equals("Text")) {
            term = new PrologTerm[1];
            term[0] = system.newTerm().makeAtom(toAtomName(getTerminal()));
            list.add(system.newTerm("terminal", term));
        }
        if (!label.isEmpty()) {
            term = new PrologTerm[1];
            term[0] = system.newTerm(label);
            list.add(system.newTerm("label", term));
        }
        // Any nonzero value, including -10, is written as autostart(true).
        if (autostart != 0) {
            term = new PrologTerm[1];
            term[0] = system.newTerm("true");
            list.add(system.newTerm("autostart", term));
        }
        term = new PrologTerm[3];
        term[0] = nameArg;
        term[1] = locationArg;
        term[2] = system.newTerm(list.toArray(new PrologTerm[0]));
        return system.newTerm("config", term);
    }

    /**
     * 0 becomes 1 and every other value becomes 0, so -10 or 10 both switch off.
     */
    public void toggleAutostart() {
        autostart = autostart == 0 ? 1 : 0;
    }

    @Override
    public Class<? extends Plugin> getPluginClass() {
        return ProcessController.class;
    }

    @Override
    public int getIcon() {
        return getCategoryIcon(getCategory());
    }

    @Override
    public String getSummary() {
        return location;
    }

    /**
     * Returns the goal; copyFrom relies on this, and on getSummary returning the location, to copy
     * those two fields.
     */
    @Override
    public String getKey() {
        return goal;
    }

    /**
     * Copies every field except instanceId. The source's cached ContextSpec object is shared
     * rather than parsed again.
     */
    public void copyFrom(ProgramConfig config) {
        id = config.getId();
        name = config.getName();
        location = config.getSummary();
        goal = config.getKey();
        programArguments = config.getProgramArguments();
        workingDirectory = config.getWorkingDirectory();
        initialCapacity = config.getInitialCapacity();
        loadFactor = config.getLoadFactor();
        heapMinSize = config.getHeapMinSize();
        heapMaxSize = config.getHeapMaxSize();
        heapGcMargin = config.getHeapGcMargin();
        stackMinSize = config.getStackMinSize();
        stackMaxSize = config.getStackMaxSize();
        trailMinSize = config.getTrailMinSize();
        trailMaxSize = config.getTrailMaxSize();
        category = config.getCategory();
        context = config.getContext();
        terminal = config.getTerminal();
        label = config.getLabel();
        autostart = config.getAutostart();
        contextSpec = config.getContextSpec();
    }

    @Override
    public String getName() {
        return name;
    }

    public int getAutostart() {
        return autostart;
    }

    public String getCategory() {
        return category;
    }

    public String getContext() {
        return context;
    }

    public int getHeapGcMargin() {
        return heapGcMargin;
    }

    public int getHeapMaxSize() {
        return heapMaxSize;
    }

    public int getHeapMinSize() {
        return heapMinSize;
    }

    public long getId() {
        return id;
    }

    public int getInitialCapacity() {
        return initialCapacity;
    }

    public String getLabel() {
        return label;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    /**
     * When getContextSpec yields null, this call throws NullPointerException, so the context
     * should have passed ContextSpec.validate first.
     */
    public int getContextArity() {
        return getContextSpec().getArity();
    }

    public String getProgramArguments() {
        return programArguments;
    }

    /**
     * Only a non-null result is cached, so an invalid context is parsed again on every call.
     */
    public ContextSpec getContextSpec() {
        if (contextSpec == null) {
            contextSpec = ContextSpec.fromString(getContext());
        }
        return contextSpec;
    }

    public int getStackMaxSize() {
        return stackMaxSize;
    }

    @Override
    public String toString() {
        // A trailing "*" marks a directory location in lists.
        return isDirectoryLocation() ? name + "*" : name;
    }
}
