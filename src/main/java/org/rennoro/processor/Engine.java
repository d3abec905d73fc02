/*
 * Wraps a native Prolog engine reached through a handle, reading and writing its state slots with
 * PL peek and poke calls at fixed INDEX_ offsets. create gets the handle from the owning database
 * and connects this proxy; destroy, under the lock, tells listeners step 7, disconnects and frees
 * the handle. Native code calls back through the protected forEachFrame, handleSignal and
 * traceStatus, which fan out to an array of EngineListener that is replaced on every change.
 * getBrief and getDetailReport turn status, result, signal and ball into text, and the forEach
 * visitors fill the array getters.
 */
package org.rennoro.processor;

import java.util.ArrayList;

import prolog.Flag;
import prolog.PrologConstants;
import prolog.PrologEngine;
import prolog.PrologFrame;
import prolog.PrologModule;
import prolog.PrologStatistic;
import prolog.PrologStream;
import prolog.PrologSystem;
import prolog.PrologTerm;
import prolog.PrologVisitor;

public class Engine extends Element implements PrologEngine {

	/**
	 * Labels given to the NamedValue statistics that forEachStatistic hands to its visitor.
	 */
	private static final String KEY_ELAPSED_TIME    = "Elapsed time";
	private static final String KEY_GC_NUMOF        = "Garbage collection";
	private static final String KEY_HEAP_OVERFLOW   = "Heap overflow";
	private static final String KEY_HEAP_SIZE       = "Heap size";
	private static final String KEY_RUNTIME         = "Runtime";
	private static final String KEY_STACK_OVERFLOW  = "Stack overflow";
	private static final String KEY_STACK_SIZE      = "Stack size";
	private static final String KEY_TRAIL_SIZE      = "Trail size";

	/**
	 * Builds an array one longer with the old entries shifted to index 1, so the newest listener
	 * is notified first. Because the array is replaced rather than changed, loops in disconnect,
	 * handleSignal and traceStatus keep iterating their own snapshot. Nothing checks for
	 * duplicates, so a listener added twice hears each event twice.
	 */
	public void addListener(EngineListener listener) {
		synchronized (this) {
			EngineListener[] oldArray = listeners;
			int dim = oldArray.length;
			EngineListener[] newArray = new EngineListener[dim + 1];
			System.arraycopy(oldArray, 0, newArray, 1, dim);
			newArray[0] = listener;
			listeners = newArray;
		}
	}

	/**
	 * True only when the engine is idle (status 0), the last result is 5, and bit value 2 of the
	 * signal is set.
	 */
	public boolean canCreep() {
		return getStatus() == 0 && getResult() == 5 && (getSignal() & 2) != 0;
	}

	/**
	 * Needs idle status, a result of 5 or 0, and the native check for index 0 to pass.
	 */
	public boolean canResume() {
		int result = getResult();
		return isIdle() &&
			(result == 5 || result == 0) &&
			isExecutable(0);
	}

	public boolean canSuspend() {
		return !isIdle();
	}

	protected void connect() {
		PL.connectEngine(getHandle(), this);
	}

	/**
	 * Returns 0 on success and 2310 when the native call gives a zero handle. The handle is stored
	 * before connect because connect reads it back through getHandle.
	 */
	public int create(int heapSize, int stackSize, int trailSize) {
		long newHandle = PL.createEngine(
			fDatabase.getHandle(), heapSize, stackSize, trailSize);
		if (newHandle != 0) {
			setHandle(newHandle);
			connect();
			return 0;
		}
		return 2310;
	}

	public void destroy() {
		// Locks getLock rather than this, so listener changes, which synchronize on this, do not
		// wait on teardown.
		synchronized (getLock()) {
			if (exists()) {
				disconnect();
				PL.destroyEngine(fDatabase.getHandle(), getHandle());
				setHandle(0);
			}
		}
	}

	/**
	 * Listeners hear step 7 before PL.disconnectEngine, while the handle is still set.
	 */
	protected void disconnect() {
		for (EngineListener listener : listeners) {
			listener.handleStep(this, 7);
		}
		PL.disconnectEngine(getHandle(), this);
	}

	public void forEachFlag(PrologVisitor<Flag> visitor) {
		// The gc and gc_trace slots hold pointers turned into functor names; gc_margin is an int
		// shown as decimal text.
		visitor.visit(new FlagEntry("gc",        PL.getFunctorName(PL.peekPtr(getHandle(), INDEX_GC)),       false));
		visitor.visit(new FlagEntry("gc_margin", String.valueOf(PL.peekInt(getHandle(), INDEX_GC_MARGIN)), false));
		visitor.visit(new FlagEntry("gc_trace",  PL.getFunctorName(PL.peekPtr(getHandle(), INDEX_GC_TRACE)), false));
	}

	/**
	 * Called from native code once per frame during PL.forEachFrame; the frame data is wrapped in
	 * a TermRef and the visitor's return goes back to native code.
	 */
	protected int forEachFrame(long frameHandle, int level, int flags, long address) {
		return receiver.visit(new TermRef(this, frameHandle, level, flags, address));
	}

	/**
	 * Synchronized because the receiver field is shared: storing the visitor and running the
	 * native walk must not interleave with another walk on this engine.
	 */
	public synchronized int forEachFrame(PrologVisitor<PrologFrame> receiver) {
		this.receiver = receiver;
		return PL.forEachFrame(getHandle());
	}

	public void forEachStatistic(PrologVisitor<PrologStatistic> visitor) {
		visitor.visit(new NamedValue(KEY_HEAP_SIZE,  PL.peekInt(getHandle(), INDEX_HEAP_SIZE)));
		visitor.visit(new NamedValue(KEY_STACK_SIZE, PL.peekInt(getHandle(), INDEX_STACK_SIZE)));
		visitor.visit(new NamedValue(KEY_TRAIL_SIZE, PL.peekInt(getHandle(), INDEX_TRAIL_SIZE)));
		// PL.clock fills cnt, and cnt[1] is taken as user time; the return minus the stored base
		// time gives elapsed time.
		long[] cnt = new long[2];
		long elapsedTime = PL.clock(getHandle(), cnt) - PL.peekLong(getHandle(), INDEX_BASETIME);
		long userTime    = cnt[1];
		long gcTime      = PL.peekInt(getHandle(), INDEX_GC_TIME);
		long heapMoveTime = PL.peekInt(getHandle(), INDEX_HEAP_SHIFT_TIME);
		long stackMoveTime = PL.peekInt(getHandle(), INDEX_STACK_SHIFT_TIME);
		// Runtime removes gc and both shift times from user time; e.g. 5000 - 800 - 150 - 50 =
		// 4000, shown as 4.0. The float cast before dividing keeps fractions, so 4250 becomes
		// 4.25.
		visitor.visit(new NamedValue(KEY_RUNTIME,        (float)(userTime - gcTime - heapMoveTime - stackMoveTime) / 1000));
		visitor.visit(new NamedValue(KEY_ELAPSED_TIME,   (float)elapsedTime / 1000));
		visitor.visit(new NamedValue(KEY_HEAP_OVERFLOW,  PL.peekInt(getHandle(), INDEX_HEAP_OVERFLOW)));
		visitor.visit(new NamedValue(KEY_STACK_OVERFLOW, PL.peekInt(getHandle(), INDEX_STACK_OVERFLOW)));
		visitor.visit(new NamedValue(KEY_GC_NUMOF,       PL.peekInt(getHandle(), INDEX_GC_NUMOF)));
	}

	public long getAuxiliaryRegister(int index) {
		// Group 2 is read here, group 1 for control registers; general registers go through group
		// 0 instead.
		return getRegister(2, index);
	}

	public PrologTerm getBall() {
		long[] retRef = new long[1];
		// Index -1 reads the term stored at the ball slot itself; retRef receives the reference
		// and value the term's longs, and both build the Term.
		long[] value = PL.peekTerm(getHandle(), INDEX_BALL, -1, retRef);
		return new Term(getDatabase(), retRef[0], value);
	}

	/**
	 * A nonzero status returns its name alone. If idle: result 2 gives the error string; 3 the
	 * result name and halt code; 4 the name and ball; 5 the name and the debug mode picked by the
	 * signal's highest set bit; 0 and 1 the name alone; any other result an empty string.
	 */
	public String getBrief() {
		int status = getStatus();
		if (status != 0) {
			return PrologConstants.statusNames[status];
		} else {
			StringBuilder sb = new StringBuilder();
			String message;
			int result = getResult();
			switch (result) {
				case 2:
					sb.append(getErrorString(getError()));
					break;
				case 3:
					sb.append(PrologConstants.resultNames[result]).append(' ').append(getHalt());
					break;
				case 4:
					message = getBall().toString();
					sb.append(PrologConstants.resultNames[result]).append(' ').append(message);
					break;
				case 5:
					int signal = getSignal();
					// Highest set bit of the signal, e.g. 6 (binary 110) gives index 2; a signal
					// of 0 gives 0.
					int index = log2nlz(signal);
					message = PrologConstants.debugModeNames[index];
					sb.append(PrologConstants.resultNames[result]).append(' ').append(message);
					break;
				case 0:
				case 1:
					sb.append(PrologConstants.resultNames[result]);
					break;
			}
			return sb.toString();
		}
	}

	public long getControlRegister(int index) {
		return getRegister(1, index);
	}

	public PrologModule getCurrentModule() {
		return new Module(fDatabase, PL.peekPtr(getHandle(), INDEX_CURRENT_MODULE));
	}

	public PrologSystem getDatabase() {
		return fDatabase;
	}

	/**
	 * Gives only the payload without the result name, e.g. error 2310 as "906". Returns null when
	 * not idle or when the result is 0, 1 or unlisted.
	 */
	public String getDetailReport() {
		if (getStatus() == 0) {
			int result = getResult();
			switch (result) {
				case 2:
					return Integer.toHexString(getError()).toUpperCase();
				case 3:
					return Integer.toString(getHalt());
				case 4:
					return getBall().toString();
				case 5:
					int signal = getSignal();
					int index = log2nlz(signal);
					return PrologConstants.debugModeNames[index];
			}
		}
		return null;
	}

	public int getError() {
		return PL.peekInt(getHandle(), INDEX_ERROR);
	}

	public Flag[] getFlags() {
		java.util.ArrayList<Flag> list = new java.util.ArrayList<Flag>();
		// Each flag is collected; forEachFlag ignores what the visitor returns.
		forEachFlag(obj -> {list.add(obj); return 0;});
		return list.toArray(new Flag[0]);
	}

	public synchronized PrologFrame[] getFrames() {
		java.util.ArrayList<PrologFrame> frameList = new java.util.ArrayList<PrologFrame>();
		forEachFrame(obj -> {frameList.add(obj); return 0;});
		return frameList.toArray(new PrologFrame[0]);
	}

	public PrologTerm getGeneralRegister(int index) {
		// Fetches register group 0 from native code, then reads the term at slot 0 of that group
		// with the given index.
		long regGroup = PL.getRegisterGroup(getHandle(), 0);
		long[] retRef = new long[1];
		long[] value = PL.peekTerm(regGroup, 0, index, retRef);
		return new Term(getDatabase(), retRef[0], value);
	}

	public int getHalt() {
		return PL.peekInt(getHandle(), INDEX_HALT);
	}

	public Object getLock() {
		return lock;
	}

	protected int getOptions() {
		return PL.peekInt(getHandle(), INDEX_OPTIONS);
	}

	public int getPort() {
		return PL.peekInt(getHandle(), INDEX_PORT);
	}

	public long getRegister(int group, int index) {
		return PL.getRegister(getHandle(), group, index);
	}

	public int getResult() {
		return PL.peekInt(getHandle(), INDEX_RESULT);
	}

	public int getSignal() {
		return PL.peekInt(getHandle(), INDEX_SIGNAL);
	}

	public PrologStatistic[] getStatistics() {
		java.util.ArrayList<PrologStatistic> list = new java.util.ArrayList<PrologStatistic>();
		forEachStatistic(obj -> {list.add(obj); return 0;});
		return list.toArray(new PrologStatistic[0]);
	}

	public int getStatus() {
		return PL.peekInt(getHandle(), INDEX_STATUS);
	}

	/**
	 * Native callback naming another engine by handle: it gets a fresh, unconnected proxy, and
	 * listeners are asked in order. The first to return 0 ends the loop with 0; -1 means none
	 * accepted, which is also the case with no listeners.
	 */
	public int handleSignal(long newHandle, int signal) {
		Engine newTask = new Engine(fDatabase, newHandle);
		for (EngineListener listener : listeners) {
			if (listener.handleRetry(newTask, signal) == 0){
				return 0;
			}
		}
		return -1;
	}

	public boolean isConcurrent() {
		// Concurrency is bit 0x10000 of the options slot.
		return (getOptions() & 0x10000) != 0;
	}

	public boolean isExecutable(int index) {
		return PL.isExecutable(getHandle(), index);
	}

	public boolean isIdle() {
		return getStatus() == 0;
	}

	public boolean isPending() {
		// Result 4 is the case where getBrief and getDetailReport show the ball.
		return isIdle() && getResult() == 4;
	}

	public PrologTerm newTerm() {
		long[] retRef = new long[1];
		long[] value = PL.putVariable(retRef);
		return new Term(fDatabase, retRef[0], value);
	}

	public int query(String query) {
		int[] retReg = new int[1];
		return PL.query(getHandle(), retReg, query);
	}

	/**
	 * Removes only the first entry identical by ==, so a duplicate stays registered; an absent
	 * listener leaves the array as is. E.g. three entries, match at 1: entry 0 is copied, then
	 * entry 2 moves to index 1. Removing the last one restores the shared empty array.
	 */
	public synchronized void removeListener(EngineListener listener) {
		int dim = listeners.length;
		for(int index = 0; index < dim; ++index) {
			if (listeners[index] == listener) {
				if (dim == 1) {
					listeners = EmptyArray;
				} else {
					EngineListener[] newArray = new EngineListener[dim - 1];
					System.arraycopy(listeners, 0, newArray, 0, index);
					System.arraycopy(listeners, index + 1, newArray, index, dim - index - 1);
					listeners = newArray;
				}
				return;
			}
		}
	}

	public void reset() {
		PL.reset(getHandle());
	}

	public PrologTerm result() {
		long[] retRef = new long[1];
		long[] value = PL.result(getHandle(), 0, retRef);
		return new Term(fDatabase, retRef[0], value);
	}

	public int resume() {
		return PL.resume(getHandle());
	}

	public int search(PrologTerm goal) {
		int[] retReg = new int[1];
		return PL.search(getHandle(), retReg, goal.getHandle(), goal.getLongs());
	}

	public void setCurrentInput(PrologStream stream) {
		PL.pokePtr(getHandle(), INDEX_CURRENT_INPUT, stream.getHandle());
	}

	public void setCurrentOutput(PrologStream stream) {
		PL.pokePtr(getHandle(), INDEX_CURRENT_OUTPUT, stream.getHandle());
	}

	public void setDebugMode(int mode) {
		PL.pokeInt(getHandle(), INDEX_DEBUG, mode);
	}

	public void setHeapSize(int minSize, int maxSize, int margin) {
		// The three values are written as given; nothing here checks that the minimum stays below
		// the maximum.
		PL.pokeInt(getHandle(), INDEX_HEAP_MIN_SIZE, minSize);
		PL.pokeInt(getHandle(), INDEX_HEAP_MAX_SIZE, maxSize);
		PL.pokeInt(getHandle(), INDEX_GC_MARGIN, margin);
	}

	public void setLeash(int mode) {
		PL.pokeInt(getHandle(), INDEX_LEASH, mode);
	}

	public int setProgramArguments(String[] args) {
		return  PL.setProgramArguments(getHandle(), args);
	}

	public void setSignal(int signal) {
		PL.pokeInt(getHandle(), INDEX_SIGNAL, signal);
	}

	public void setStackSize(int minSize, int maxSize) {
		PL.pokeInt(getHandle(), INDEX_STACK_MIN_SIZE, minSize);
		PL.pokeInt(getHandle(), INDEX_STACK_MAX_SIZE, maxSize);
	}

	public void setTrailSize(int minSize, int maxSize) {
		PL.pokeInt(getHandle(), INDEX_TRAIL_MIN_SIZE, minSize);
		PL.pokeInt(getHandle(), INDEX_TRAIL_MAX_SIZE, maxSize);
	}

	public void setUserInput(PrologStream stream) {
		PL.pokePtr(getHandle(), INDEX_USER_INPUT, stream.getHandle());
	}

	public void setUserOutput(PrologStream stream) {
		PL.pokePtr(getHandle(), INDEX_USER_OUTPUT, stream.getHandle());
	}

	public int step(int mode, long address, int once) {
		return  PL.step(getHandle(), mode, address, once);
	}

	public int suspend(int level) {
		return PL.suspend(getHandle(), level);
	}

	/**
	 * A handle different from this engine's is a new engine: listeners get step 6 with a fresh
	 * proxy, then it is connected. Status 7 on this engine disconnects, which itself sends step 7
	 * to listeners. Any other status is forwarded. The return is 0 in every case.
	 */
	public int traceStatus(long newHandle, int status) {
		if (getHandle() != newHandle) {
			Engine newTask = new Engine(fDatabase, newHandle);
			for (EngineListener listener : listeners) {
				listener.handleStep(newTask, 6);
			}
			newTask.connect();
		} else if (status == 7) {
			disconnect();
		} else {
			for (EngineListener listener : listeners) {
				listener.handleStep(this, status);
			}
		}
		return 0;
	}

	public void trim() {
		PL.trim(getHandle());
	}

	//[ private methods

	private static int log2nlz(int value) {
		if (value == 0)
			return 0;
		// Bit index of the highest set bit; a negative value has no leading zeros and gives 31.
		return 31 - Integer.numberOfLeadingZeros( value );
	}

	//] private methods

	//[ protected constructors

	protected Engine(final PrologSystem database) {
		// The handle stays 0 until create stores one.
		this(database, 0);
	}

	protected Engine(final PrologSystem database, final long handle) {
		super(handle);
		fDatabase = database;
	}

	//] protected constructors

	//[ protected methods

	protected static PrologEngine getTask(long taskHandle) {
		// Reads the object held in the task slot of a native engine record and casts it to
		// PrologEngine.
		return (PrologEngine)PL.peekObject(taskHandle, INDEX_TASK);
	}

	//] protected methods

	//[ private members

	private final Object lock = new Object();
	/**
	 * Shared zero-length array used whenever there are no listeners, so loops over listeners never
	 * meet null.
	 */
	private static final EngineListener[] EmptyArray = new EngineListener[0];
	private EngineListener[] listeners = EmptyArray;
	/**
	 * Set by the public forEachFrame and read by the native frame callback.
	 */
	private PrologVisitor<PrologFrame> receiver;
	/**
	 * Supplies the database handle for create and destroy, and owns the Terms and Modules this
	 * class builds.
	 */
	private final PrologSystem fDatabase;

	//] private members

	private static final int INDEX_TASK              =	 4	; //  4 - pointer to proxy object
	/**
	 * Slot offsets in the native engine record used by every peek and poke call.
	 */
	private static final int INDEX_RESULT            =	 5	; //  5 - task run result
	private static final int INDEX_SIGNAL            =	 6	; //  6 - run time signal
	private static final int INDEX_STATUS            =	 7	; //  7 - task state
	private static final int INDEX_ERROR             =	 8	; //  8 - error code
	private static final int INDEX_PORT              =	 9	; //  9 - debug port
	private static final int INDEX_USER_INPUT        =	10	; // 10 - pointer to user input stream
	private static final int INDEX_USER_OUTPUT       =	11	; // 11 - pointer to user output stream
	private static final int INDEX_DATABASE          =	 1	; //  1 - pointer to database
	private static final int INDEX_CURRENT_INPUT     =	12	; // 12 - pointer to current input stream
	private static final int INDEX_CURRENT_OUTPUT    =	13	; // 13 - pointer to current output stream
	private static final int INDEX_CURRENT_MODULE    =	14	; // 14 - pointer to current module
	private static final int INDEX_HEAP_SIZE         =	15	; // 15 - heap size
	private static final int INDEX_HEAP_MIN_SIZE     =	16	; // 16 - heap minimal size
	public static final int INDEX_HEAP_MAX_SIZE      =	17	; // 17 - heap maximal size
	private static final int INDEX_STACK_SIZE        =	18	; // 18 - stack size
	private static final int INDEX_STACK_MIN_SIZE    =	19	; // 19 - stack minimal size
	private static final int INDEX_STACK_MAX_SIZE    =	20	; // 20 - stack maximal size
	private static final int INDEX_TRAIL_SIZE        =	21	; // 21 - trail size
	private static final int INDEX_TRAIL_MIN_SIZE    =	22	; // 22 - trail minimal size
	private static final int INDEX_TRAIL_MAX_SIZE    =	23	; // 23 - trail maximal size
	private static final int INDEX_HEAP_OVERFLOW     =	24	; // 24 - heap overflows count
	private static final int INDEX_HEAP_SHIFT_TIME   =	25	; // 25 - heap shift time
	private static final int INDEX_STACK_OVERFLOW    =	26	; // 26 - stack overflows count
	private static final int INDEX_STACK_SHIFT_TIME  =	27	; // 27 - stack shift time
	private static final int INDEX_GC                =	28	; // 28 - garbage collect option
	private static final int INDEX_GC_TRACE          =	29	; // 29 - garbage collect trace option
	private static final int INDEX_GC_MARGIN         =	30	; // 30 - size margin
	private static final int INDEX_GC_NUMOF          =	31	; // 31 - gc cycles count
    /**
     * Read by forEachStatistic and subtracted from user time to get runtime.
     */
    private static final int INDEX_GC_TIME           =	33	; // 33 - gc run duration
	private static final int INDEX_BALL              =	41	; // 41 - ball
	private static final int INDEX_HALT              =	42	; // 42 - halt code
	private static final int INDEX_DEBUG             =	43	; // 43 - debug mode
	private static final int INDEX_LEASH             =	44	; // 44 - leash mode
	private static final int INDEX_OPTIONS           = 2 ; //  2 - options
	/**
	 * Subtracted from the clock value to give elapsed time.
	 */
	private static final int INDEX_BASETIME          = 36; // 36 - total time base

}
