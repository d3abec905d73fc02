/*
 * Wraps a native Prolog database, held as the long handle kept in Element, and passes nearly every
 * call to static native methods on PL. Each enumeration has two halves. The synchronized public
 * forEach method stores the visitor in one of three receiver fields and starts a native walk. The
 * native side then calls the protected overload of the same name, which casts the stored visitor
 * and hands it a wrapper built from the raw handle. Flags, user modules and user streams are read
 * and written through slot indexes into the database's native record.
 */
package org.rennoro.processor;

import java.util.ArrayList;
import java.util.List;

import prolog.PrologCursor;
import prolog.PrologEngine;
import prolog.PrologFunctor;
import prolog.PrologModule;
import prolog.PrologOperator;
import prolog.PrologPredicate;
import prolog.PrologSized;
import prolog.PrologStatistic;
import prolog.PrologStream;
import prolog.PrologSystem;
import prolog.PrologTerm;
import prolog.PrologValueHolder;
import prolog.PrologVisitor;
import prolog.Flag;

public class Database extends Element implements PrologSystem {
	
	private static final String KEY_FUNCTORS = "No. of functors";
	private static final String KEY_MODULES = "No. of modules";
	private static final String KEY_PREDICATES = "No. of predicates";
	/**
	 * Shared zero-length array: listeners starts here and returns here when the last hook is
	 * removed, so readers never see null.
	 */
	private static final PrologHook[] EmptyArray = new PrologHook[0];
	
	/**
	 * Slot indexes passed with the database handle to PL.peekInt, peekPtr, pokeInt and pokePtr,
	 * which read or write fields of the native record directly rather than through a native
	 * getter.
	 */
	private static final int INDEX_AGC_MARGIN = 24;
	private static final int INDEX_CHARACTER_ESCAPES = 5;
	private static final int INDEX_CHAR_CONVERSION = 4;
	private static final int INDEX_CODE_SIZE = 21;
	private static final int INDEX_CODE_USED = 22;
	private static final int INDEX_DEBUG = 6;
	private static final int INDEX_DOUBLE_QUOTES = 8;
	private static final int INDEX_DISCONTIGUOUS_WARNINGS = 7;
	
	private static final int INDEX_GROWTH_FACTOR = 19;
	private static final int INDEX_LIBRARY_DIRECTORIES = 13;
	private static final int INDEX_LOAD_FACTOR = 18;
	private static final int INDEX_MGC_MARGIN = 23;
	private static final int INDEX_MGC_SIZE = 22;
	private static final int INDEX_REDEFINE_WARNINGS = 9;
	private static final int INDEX_SINGLE_VAR_WARNINGS = 10;
	private static final int INDEX_SYSTEM_MODULE = 16;
	private static final int INDEX_UNKNOWN = 11;
	private static final int INDEX_USER_DIRECTORY = 12;
	private static final int INDEX_USER_INPUT = 14;
	private static final int INDEX_USER_MODULE = 17;
	private static final int INDEX_USER_OUTPUT = 15;
	static {
		// Runs once when the class is initialized, so the native library is loaded before any
		// instance can reach a PL call.
		PL.loadNativeLibrary();
	}

	/**
	 * Returned by getLock and held by destroy. destroy also locks this object, as the synchronized
	 * walks do, so it waits for a walk to end.
	 */
	private final Object lock = new Object();
	
	// visitors handed over to the native forEach* callbacks
	private PrologVisitor<?> receiver;
	/**
	 * The walks are split over three slots: receiver1 serves blocks, predicates and records,
	 * receiver2 serves clauses and operands, and receiver serves the rest. A callback from one
	 * walk can therefore start a walk that uses another slot without replacing its own visitor.
	 */
	private PrologVisitor<?> receiver1;
	private PrologVisitor<?> receiver2;
	/**
	 * Copy-on-write: add and remove build a new array and swap the reference, so the dispatch
	 * methods can loop over a snapshot without locking.
	 */
	private PrologHook[] listeners = EmptyArray;
	
	protected Database(long handle) {
		super(handle);
	}
	
	private String getFunctorNameAt (int offset) {
		// The slot holds a functor pointer, and its name is returned, so flags stored as atoms
		// come back as text such as on or off.
		long handle = PL.peekPtr(getHandle ( ), offset);
		return PL.getFunctorName(handle);
	}
	
	private PrologStream getUserStream (int offset) {
		long handle = PL.peekPtr (getHandle ( ), offset);
		// A zero slot skips the lookup. A Stream already registered for the handle is returned as
		// is; otherwise a new Stream wraps the handle, even when it is zero.
		if (handle != 0) {
			PrologStream task = Stream.getTask(handle);
			if (task != null)
				return task;
		}
		return new Stream(this, handle);
	}
 
	@Override
	public String absolutePath (String path) {
		return PL.absolutePath(getHandle(), path);
	}
	
	@Override
	public PrologFunctor addFunctor (String name, int arity) {
		long handle = PL.addFunctor(getHandle(), name, arity);
		return new Functor(handle);
	}
	
	@Override
	public int addLibraryDirectory (String value) {
		// A null path returns 0 without a native call.
		return value == null ? 0 : PL.addLibraryDirectory(getHandle(), value);
	}
	
	@Override
	public synchronized void addListener (PrologHook listener) {
		// The newest listener goes to index 0, so it is asked first in openSourceSink and
		// portrayMessage. Duplicates are not checked, so a hook added twice is asked twice.
		PrologHook[] array = listeners;
		int length = array.length;
		PrologHook[] newArray = new PrologHook[length + 1];
		System.arraycopy(array, 0, newArray, 1, length);
		newArray[0] = listener;
		listeners = newArray;
	}
	
	public int closeAll ( ) {
		return PL.closeAll(getHandle());
	}
	
	public void coalesce ( ) {
		PL.coalesce(getHandle());
	}

	protected void connect () {
		PL.connectDatabase(getHandle(), this);
	}
	
	public int consult (String fileName, int config) {
		return PL.consult(getHandle(), fileName, config);
	}
	
	public int consult (PrologStream stream, int config) {
		return PL.consult(getHandle(), stream.getHandle(), config);
	}
	
	@Override
	public int create (int pow2Cells, int config) {
		// A zero handle means native creation failed; the object keeps its previous handle and a
		// fixed nonzero code is returned.
		long handle = PL.createDatabase(pow2Cells, config);
		if (handle == 0)
			return 2310;
		// The handle is connected to this object and stored before the system module loads,
		// because loadSystemModule reads it through getHandle.
		PL.connectDatabase(handle, this);
		setHandle(handle);
		// When bit 0 of config is set, the system module is not loaded and 0 is returned at once.
		if ((config & 1) != 0)
			return 0;
		int error = loadSystemModule();
		// On a load failure the new database is destroyed, leaving the handle at 0, and the load's
		// error code is returned.
		if (error != 0) {
			destroy();
			return error;
		}
		return 0;
	}

	@Override
	public synchronized void destroy () {
		synchronized (getLock()) {
			// A second call finds the handle at 0 and does nothing. Disconnect runs before the
			// native destroy, while the handle still refers to the database.
			if (exists()) {
				PL.disconnectDatabase(getHandle(), this);
				PL.destroyDatabase(getHandle());
				setHandle(0);
			}
		}
	}

	protected void disconnect () {
		PL.disconnectDatabase(getHandle(), this);
	}

	@Override
	public int ensureLoaded (String fileName, int config) {
		return PL.ensureLoaded(getHandle(), fileName, config);
	}
	
	public int erase (PrologSized clause) {
		return PL.erase(getHandle(), clause.getHandle());
	}

	/**
	 * Native callback for the block walk; only loPtr reaches the visitor, boxed as a Long.
	 */
	protected int forEachBlock (long hiPtr, long loPtr) {
		PrologVisitor<Long> visitor = (PrologVisitor<Long>) receiver1;
		return visitor.visit(loPtr);
	}
	
	@Override
	public synchronized int forEachBlock (long hiPtr, PrologVisitor<Long> visitor) {
		receiver1 = visitor;
		return PL.forEachBlock(getHandle(), hiPtr);
	}
	
	/**
	 * Native callback for the clause walk; each clause handle gets a fresh Clause wrapper.
	 */
	protected int forEachClause (long handle) {
		PrologVisitor<PrologSized> visitor = (PrologVisitor<PrologSized>) receiver2;
		return visitor.visit(new Clause(handle));
	}
	
	@Override
	public synchronized int forEachClause (PrologPredicate predicate, PrologVisitor<PrologSized> visitor) {
		receiver2 = visitor;
		// Only the predicate's handle is passed; the native walk is not given the database handle.
		return PL.forEachClause(predicate.getHandle());
	}
	
	protected int forEachEngine (long handle) {
		PrologVisitor<PrologEngine> visitor = (PrologVisitor<PrologEngine>) receiver;
		// The native engine handle is mapped through Engine.getTask, as getUserStream maps stream
		// handles through Stream.getTask.
		return visitor.visit(Engine.getTask(handle));
	}
	
	@Override
	public synchronized int forEachEngine (PrologVisitor<PrologEngine> visitor) {
		receiver = visitor;
		return PL.forEachEngine(getHandle());
	}
	
	/**
	 * Builds the flag list in a fixed order without any native walk. Values come from the
	 * agc_margin integer slot, from atoms read out of slots, or from constant text. The return
	 * value of visit is ignored, so a visitor cannot end this early.
	 */
	public void forEachFlag (PrologVisitor<Flag> visitor) {
		visitor.visit(new FlagEntry("agc_margin", 
				String.valueOf(PL.peekInt(getHandle(), INDEX_AGC_MARGIN)), false));
		visitor.visit(new FlagEntry("bounded", "true", true));
		visitor.visit(new FlagEntry("char_conversion", getFunctorNameAt(INDEX_CHAR_CONVERSION), false));
		visitor.visit(new FlagEntry("character_escapes", getFunctorNameAt(INDEX_CHARACTER_ESCAPES), false));
		visitor.visit(new FlagEntry("debug", getFunctorNameAt(INDEX_DEBUG), true));
		visitor.visit(new FlagEntry("discontiguous_warnings",getFunctorNameAt(INDEX_DISCONTIGUOUS_WARNINGS), false));
		visitor.visit(new FlagEntry("double_quotes", getFunctorNameAt(INDEX_DOUBLE_QUOTES), true));
		visitor.visit(new FlagEntry("gc", "NA", false));
		visitor.visit(new FlagEntry("gc_margin", "NA", false));
		visitor.visit(new FlagEntry("gc_trace", "NA", false));
		visitor.visit(new FlagEntry("integer_rounding_function",  "toward_zero", true));
		visitor.visit(new FlagEntry("library_directories",  "NA", false));
		visitor.visit(new FlagEntry("max_arity", String.valueOf(255), true));
		// The integer bounds are Java's long range, for example 9223372036854775807 for
		// max_integer.
		visitor.visit(new FlagEntry("max_integer", String.valueOf(Long.MAX_VALUE), true));
		visitor.visit(new FlagEntry("min_integer", String.valueOf(Long.MIN_VALUE), true));
		visitor.visit(new FlagEntry("os", "NA", false));
		visitor.visit(new FlagEntry("program_arguments", "NA", false));
		visitor.visit(new FlagEntry("redefine_warnings", getFunctorNameAt(INDEX_REDEFINE_WARNINGS), false));
		visitor.visit(new FlagEntry("single_var_warnings", getFunctorNameAt(INDEX_SINGLE_VAR_WARNINGS), false));
		visitor.visit(new FlagEntry("unknown", getFunctorNameAt(INDEX_UNKNOWN), true));
		visitor.visit(new FlagEntry("user_directory", getFunctorNameAt(INDEX_USER_DIRECTORY), false));
		visitor.visit(new FlagEntry("version", "NA", false));
	}

	/**
	 * Native callback for the functor walk; the Functor is built from valuePtr, and handle is not
	 * used.
	 */
	protected int forEachFunctor (long handle, long valuePtr) {
		PrologVisitor<PrologFunctor> visitor = (PrologVisitor<PrologFunctor>) receiver;
		Functor functor = new Functor(valuePtr);
		return visitor.visit(functor);
	}

	public synchronized int forEachFunctor (PrologVisitor<PrologFunctor> visitor) {
		receiver = visitor;
		return PL.forEachFunctor(getHandle());
	}

	protected int forEachKey (long elemPtr, int type) {
		PrologVisitor<PrologTerm> visitor = (PrologVisitor<PrologTerm>) receiver;

		final PrologTerm value = new Term(this);
		// key type: 0 = functor, 1 = integer, 2 = float; other types stay unset
		switch (type) {
			case 1:
				long integer = PL.peekInteger(elemPtr);
				value.makeInteger(integer);
				break;
			case 2:
				double real = PL.peekFloat(elemPtr);
				value.makeFloat(real);
				break;
			case 0: { 
				// The first pointer of the key element holds its functor handle.
				long handle = PL.peekPtr(elemPtr, 0);
				Functor functor = new Functor(handle);
				// Builds a structure with null arguments, passing the functor's arity as the
				// second argument.
				value.makeStructure(functor.getName(), functor.getArity(), null);
			} break;
		}
		return visitor.visit(value);
	}

	public synchronized int forEachKey (PrologVisitor<PrologTerm> visitor) {
		receiver = visitor;
		return PL.forEachKey(getHandle());
	}

	protected int forEachModule (long handle) {
		PrologVisitor<PrologModule> visitor = (PrologVisitor<PrologModule>) receiver;
		return visitor.visit(new Module(this, handle));
	}
	
	public synchronized int forEachModule (PrologVisitor<PrologModule> visitor) {
		receiver = visitor;
		return PL.forEachModule(getHandle());
	}
	
	protected int forEachOperand (long handle, int flags) {
		PrologVisitor<PrologValueHolder> visitor = (PrologVisitor<PrologValueHolder>) receiver2;
		return visitor.visit(new IndexedValue(flags, new Functor(handle)));
	}

	@Override
	public synchronized int forEachOperand (long hiAddr, PrologVisitor<PrologValueHolder> visitor) {
		receiver2 = visitor;
		return PL.forEachOperand(getHandle(), hiAddr);
	}
	
	protected int forEachOperator (long moduleHandle, int priority, int specifier, long functorHandle) {
		PrologVisitor<PrologOperator> visitor = (PrologVisitor<PrologOperator>) receiver;
		// A zero module handle gives the Operator a null module name; otherwise the name is read
		// through a ModuleRef.
		ModuleRef moduleRef = (moduleHandle != 0) ? new ModuleRef(this, moduleHandle) : null;
		Functor functor = new Functor(functorHandle);
		// Priority and specifier pass through unchanged, and only the functor's name is kept, not
		// its arity.
		PrologOperator operator = new Operator(moduleRef != null ? moduleRef.getName(): null,priority, specifier, functor.getName());
		return visitor.visit(operator);
	}

	public synchronized int forEachOperator (PrologVisitor<PrologOperator> visitor) {
		receiver = visitor;
		return PL.forEachOperator(getHandle());
	}

	protected int forEachPredicate (long handle) {
		PrologVisitor<PrologPredicate> visitor = (PrologVisitor<PrologPredicate>) receiver1;
		return visitor.visit(new Predicate(this, handle));
	}

	@Override
	public synchronized int forEachPredicate (PrologModule module, PrologVisitor<PrologPredicate> visitor) {
		receiver1 = visitor;
		// This walk uses receiver1, so it can run inside a forEachModule callback, which uses
		// receiver.
		return PL.forEachPredicate(module.getHandle());
	}

	protected int forEachRecord (long handle) {
		PrologVisitor<PrologSized> visitor = (PrologVisitor<PrologSized>) receiver1;
		return visitor.visit(new Clause(handle));
	}
	
	public synchronized int forEachRecord (PrologTerm head, PrologVisitor<PrologSized> visitor) {
		receiver1 = visitor;
		// The head's cell data from getLongs is passed along with its handle, as record does for
		// both key and value.
		return PL.forEachRecord(getHandle(), head.getHandle(), head.getLongs ( ));
	}
	
	/**
	 * Emits three entries in a fixed order: functors, predicates, modules. The predicate total
	 * adds each module's getPredicateCount(). getModules runs forEachModule and so sets receiver.
	 */
	public void forEachStatistic (PrologVisitor<PrologStatistic> visitor) {
		visitor.visit(new NamedValue(KEY_FUNCTORS, PL.getFunctorCount(getHandle())));
		
		PrologModule[] modules = getModules ( );
		int totalPredicates = 0;
		for (PrologModule module : modules)
			totalPredicates += module.getPredicateCount ( );
			
		visitor.visit(new NamedValue(KEY_PREDICATES, totalPredicates));
		visitor.visit(new NamedValue(KEY_MODULES, modules.length));		
	}

	protected int forEachStream (long handle) {
		PrologVisitor<PrologStream> visitor = (PrologVisitor<PrologStream>) receiver;
		return visitor.visit(new Stream(this, handle));
	}

	public synchronized int forEachStream (PrologVisitor<PrologStream> visitor) {
		receiver = visitor;
		return PL.forEachStream(getHandle());
	}

	@Override
	public PrologCursor getDebugInfo (long codeAddress, long context) {
		long[] array = new long[2];
		// The native call fills the two-element array: array[0] is narrowed to int and array[1] is
		// kept as a long for DebugInfo. A zero predicate handle gives null.
		long predicateHandle = PL.getDebugInfo(getHandle(), codeAddress, context, array);
		return predicateHandle == 0 ? null : 
			new DebugInfo(new Predicate(this, predicateHandle), (int) array[0], array[1]);
	}
	
	public PrologEngine[] getEngines () {
		List<PrologEngine> engines = new ArrayList<PrologEngine> ( );
		// Every collector's visitor adds the item and returns 0, and the list is then copied into
		// an array, so a walk that finds nothing gives an empty array.
		forEachEngine( engine -> {
			engines.add(engine);
			return 0;
		});
		return engines.toArray(new PrologEngine[] {});
	}
	
	public Flag[] getFlags () {
		List<Flag> flags = new ArrayList<Flag> ( );
		forEachFlag(flag -> {
			flags.add(flag);
			return 0;
		});
		return flags.toArray(new Flag[] {});
	}
	
	public int getFunctorCount () {
		return PL.getFunctorCount(getHandle());
	}
	
	public PrologTerm[] getKeys ( ) {
		List<PrologTerm> keys = new ArrayList<PrologTerm> ( );
		forEachKey( key -> {
			keys.add(key);
			return 0;
		});
		return keys.toArray(new PrologTerm[] { });
	}

	@Override
	public Object getLock ( ) {
		return lock;
	}
	
	@Override
	public PrologModule[] getModules ( ) {		
		List<PrologModule> modules = new ArrayList<PrologModule> ( );
		forEachModule(module -> {
			modules.add(module);
			return 0;
		});
		return modules.toArray(new PrologModule[] { });
	}

	public PrologOperator[] getOperators ( ) {
		List<PrologOperator> ops = new ArrayList<PrologOperator> ( );
		forEachOperator( op -> {
			ops.add(op);
			return 0;
		});
		return ops.toArray(new PrologOperator[] { });	
	}

	public PrologSized[] getRecords (PrologTerm key) {		
		List<PrologSized> records = new ArrayList<PrologSized> ( );
		forEachRecord(key,  clause -> {
			records.add(clause);
			return 0;
		});
		return records.toArray(new PrologSized[] { });
	}
	
	public int getSize (PrologSized clause) {
		return PL.sizeOfRef(getHandle(), clause.getHandle());
	}
	
	@Override
	public PrologStatistic[] getStatistics ( ) {
		List<PrologStatistic> statistics = new ArrayList<PrologStatistic> ( );
		forEachStatistic( stat -> {
			statistics.add(stat);
			return 0;
		});
		return statistics.toArray(new PrologStatistic[] { });
	}
	
	public PrologStream[] getStreams ( ) {
		List<PrologStream> streams = new ArrayList<PrologStream> ( );
		forEachStream( stream -> {
			streams.add(stream);
			return 0;
		});
		return streams.toArray(new PrologStream[] { });
	}

	public PrologModule getSystemModule ( ) {
		// Both the system and user modules are read fresh from their slots on each call, and each
		// call returns a new Module wrapper.
		return new Module(this,  PL.peekPtr (getHandle ( ), INDEX_SYSTEM_MODULE));
	}

	@Override
	public String getUserDirectory () {
		// Performs the same read as getFunctorNameAt(INDEX_USER_DIRECTORY).
		long handle = PL.peekPtr(getHandle ( ), INDEX_USER_DIRECTORY);
		return PL.getFunctorName(handle);
	}
	
	public PrologStream getUserInput () {
		return getUserStream (INDEX_USER_INPUT);
	}

	public PrologModule getUserModule () {
		return  new Module(this,  PL.peekPtr (getHandle ( ), INDEX_USER_MODULE));
	}
	
	public PrologStream getUserOutput () {
		return getUserStream (INDEX_USER_OUTPUT);
	}
	
	public PrologTerm instance (PrologSized clause) {
		long[] dest = new long[1];
		// The native call writes the term's handle into dest[0] and returns its cell array; every
		// newTerm overload builds its Term from this same pair.
		long[] cell = PL.instance(getHandle(), clause.getHandle(), dest);
		return new Term(this, dest[0], cell);
	}
	
	@Override
	public int load (String fileName, int config) {
		PrologStream stream = newStream ( );
		// If opening fails, its error is returned and nothing is loaded. Otherwise the stream is
		// closed after the native load, and the load's result is returned, not the result of the
		// close.
		int error = stream.open(fileName, 0, 1);
		if (error != 0)
			return error;
		error = PL.load(getHandle(), stream.getHandle(), config);
		stream.close(1);
		return error;
	}
	
	public int load (PrologStream stream, int config) {
		return  PL.load(getHandle(), stream.getHandle(), config);
	}

	public int loadSystemModule () {
		// Loads the file at PL.getQlPath() through ensureLoaded with config 0; create calls this
		// unless bit 0 of its config is set.
		return PL.ensureLoaded(getHandle(), PL.getQlPath(), 0);
	}
	
	public int lock (int lockSpec) {
		return PL.lock(getHandle(),lockSpec);
	}
	
	@Override
	public PrologModule module (String name, int config) {
		long handle = PL.module(getHandle(), name, config);
		// A zero handle from the native lookup gives null rather than a Module.
		return handle == 0 ? null : new Module(this, handle);
	}
	
	@Override
	public PrologEngine newEngine ( ) {
		return new Engine(this);
	}

	@Override
	public PrologStream newStream ( ) {
		return new Stream(this);
	}
	
	@Override
	public PrologTerm newTerm () {
		long[] dest = new long[1];
		// putVariable takes no database handle; it fills dest[0] and the cells for a new unbound
		// variable.
		long[] cell = PL.putVariable(dest);
		return new Term(this, dest[0], cell);
	}

	public PrologTerm newTerm (double value) {
		long[] dest = new long[1];
		long[] cell = PL.putFloat(value, dest);
		return new Term(this, dest[0], cell);
	}
	
	@Override
	public PrologTerm newTerm (long value) {
		long[] dest = new long[1];
		long[] cell = PL.putInteger(value, dest);
		return new Term(this, dest[0], cell);
	}
	
	@Override
	public PrologTerm newTerm (String text) {
		return newTerm (text, 0);
	}
	
	@Override
	public PrologTerm newTerm (String text, int config) {
		long[] dest = new long[1];
		long[] cell = PL.textTerm(getHandle(), text, dest, config);
		return new Term(this, dest[0], cell);
	}

	@Override
	public PrologTerm newTerm (String name, int arity, PrologTerm[] args) {
		long[] dest = new long[1];
		long[] cell = PL.putStruct(getHandle(), name, arity, args, dest);
		return new Term(this, dest[0], cell);
	}
	
	@Override
	public PrologTerm newTerm (String name, PrologTerm[] list) {
		long[] dest = new long[1];
		// The arity is the list length, so name f with three terms builds f/3.
		long[] cell = PL.putStruct(getHandle(), name, list.length, list, dest);
		return new Term(this, dest[0], cell);
	}

	@Override
	public PrologTerm newTerm (PrologTerm[] list) {
		long[] dest = new long[1];
		long[] cell = PL.putList(list, dest);
		return new Term(this, dest[0], cell);
	}

	@Override
	public int op (int priority, int specifier,  String name) {
		// The name is first added as an arity-0 functor, and that functor's handle is what the
		// native op receives.
		return PL.op(getHandle(), priority, specifier, addFunctor(name, 0).getHandle());
	}

	public long openSourceSink (long address, String name, int mode, int options) {
		// Works on a local copy of the reference, so a listener added or removed during the loop
		// changes the field, not this array. The first nonzero handle wins; 0 means no hook opened
		// the sink.
		PrologHook[] array = listeners;
		for (PrologHook hook : array) {
			long handle = hook.openSourceSink(name, mode, options);
			if (handle != 0)
				return handle;
		}		
		return 0;
	}
	
	public int portrayMessage (long addr, int level, String message) {
		// Same first-non-zero rule as openSourceSink; level and message go to each listener.
		PrologHook[] array = listeners;
		for (PrologHook hook : array) {
			int result = hook.portrayMessage(level, message);
			if (result != 0)
				return result;
		}
		return 0;
	}

	public PrologSized record (PrologTerm key, PrologTerm value, int side) {
		long handle = PL.record(
			getHandle(), 
			key.getHandle(), key.getLongs ( ), 
			value.getHandle(), value.getLongs ( ), side);
		// A zero handle from the native record gives null instead of a Clause.
		return (handle != 0) ? new Clause(handle) : null;
	}

	@Override
 	public String relativePath (String path) {
		return PL.relativePath(getHandle(), path);
	}

	@Override
	public synchronized void removeListener (PrologHook listener) {
		int length = listeners.length;
		// Only the first entry identical (==) to listener is removed, and an absent listener
		// leaves the array as it is. For example, removing b from [a, b, c] copies a, then c,
		// giving [a, c].
		for (int i = 0; i < length; i++) {
			if (listeners [i] == listener) {
				PrologHook[] array;
				if (length == 1)
					array = EmptyArray;
				else {
					array = new PrologHook [length - 1];
					System.arraycopy(listeners, 0, array, 0, i);
					System.arraycopy(listeners, i + 1, array, i, length - i - 1);
				}
				listeners = array;
				break;
			}
		}
	}
	
	@Override
	public int save (String fileName, int config) {
		PrologStream stream = newStream ( );
		// Follows the same steps as load, but opens the stream with mode 1 and runs the native
		// save.
		int error = stream.open(fileName, 1, 1);
		if (error != 0)
			return error;
		error = PL.save(getHandle(), stream.getHandle(), config);
		stream.close(1);
		return error;
	}
	
	public int save (PrologStream stream, int config) {
		return  PL.save(getHandle(), stream.getHandle(), config);
	}
	
	public void setAGCMargin (int value) {
		PL.pokeInt(getHandle(), INDEX_AGC_MARGIN, value);
	}
	
	@Override
	public void setLoadFactor (int value) {
		PL.pokeInt(getHandle(), INDEX_LOAD_FACTOR, value);
	}
	
	@Override
	public void setStyleCheck (String styleCheckName, boolean enabled) {
		// No style check slot is 0, so an index left at 0 marks an unrecognized name, which is
		// ignored. For example, setStyleCheck("redefine_warnings", false) stores the atom off in
		// slot 9, and forEachFlag then reports redefine_warnings as off.
		int index = 0;
		switch (styleCheckName) {
			case "discontiguous_warnings":
				index = INDEX_DISCONTIGUOUS_WARNINGS;
				break;
				case "redefine_warnings":
				index = INDEX_REDEFINE_WARNINGS;
				break;
			case "single_var_warnings":
				index = INDEX_SINGLE_VAR_WARNINGS;
				break;

		}
		if (index != 0) {
			String text = (enabled) ? "on" : "off";
			long handle = addFunctor (text, 0).getHandle();
			// fHandle is the same value that getHandle returns elsewhere.
			PL.pokePtr(fHandle, index, handle);
		}
	}

	@Override
	public int setUserDirectory (String path) {
		return PL.setUserDirectory(getHandle(), path);			
	}
	
	@Override
	public void setUserInput (PrologStream stream) {
		// Stores the stream's handle in the slot; getUserInput later reads it back and wraps it
		// through getUserStream.
		PL.pokePtr(getHandle ( ), INDEX_USER_INPUT, stream.getHandle());		
	}
	
	@Override
	public void setUserOutput (PrologStream stream) {
		PL.pokePtr(getHandle ( ), INDEX_USER_OUTPUT, stream.getHandle());		
	}
	
	@Override
	public int toggleBreakpoint (long address, boolean enabled) {
		// Acts on a code address only; the database handle is not passed.
		return PL.toggleBreakpoint(address, enabled);
	}
	
	public int unlock () {
		return PL.unlock(getHandle());
	}

};
