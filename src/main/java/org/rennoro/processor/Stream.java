/*
 * Wraps a native stream record behind the PrologStream interface. Most methods pass the handle to
 * a PL native call or read and write a record slot with peek and poke. That handle comes from the
 * second constructor or from create, open, openBufferStream or openNullStream. Java-side providers
 * are kept in a copy-on-write array, and the protected read, write, seek and close methods forward
 * to each provider in turn. getTask recovers the Stream that create stored in the native record,
 * and close(int) and destroy release the native side and reset the handle to 0.
 */
package org.rennoro.processor;

import prolog.PrologMessage;
import prolog.PrologPosition;
import prolog.PrologStream;
import prolog.PrologStreamProvider;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class Stream extends Element implements PrologStream {
    
    /**
     * INDEX_BYTE_COUNT to INDEX_LINE_POSITION are offsets inside a four-int position group.
     * getPosition reads slots 6 to 9, which are INDEX_POSITION plus 0 to 3, and getMarker adds the
     * same offsets to a marker's base. Their values coincide with INDEX_DBASE and INDEX_NAME,
     * which are record slots read with peekPtr.
     */
    protected final static int INDEX_BYTE_COUNT = 0;
    protected final static int INDEX_CHAR_COUNT = 1;
    protected final static int INDEX_DBASE      = 1;
    protected final static int INDEX_LINE_NUMBER= 2;
    protected final static int INDEX_LINE_POSITION = 3;
    /**
     * Markers follow from this slot as four-int groups, one group per marker index.
     */
    protected final static int INDEX_MARKER     = 10;
    protected final static int INDEX_MODE       = 4;
    protected final static int INDEX_NAME       = 3;
    protected final static int INDEX_OPTIONS    = 5;
    protected final static int INDEX_POSITION   = 6;
    protected final static int INDEX_TASK       = 2;
    protected final static int INDEX_FLAGS      = 18;
    protected final static int INDEX_ERROR      = 19;
    protected final static int INDEX_CONSOLE    = 20;
    
    /**
     * A single shared empty array, so a stream with no providers allocates nothing and close(int)
     * can reset the list without a new array.
     */
    private static final PrologStreamProvider[] EmptyArray = new PrologStreamProvider[0];
    /**
     * Replaced whole on every add or remove and never changed in place, so a loop over it keeps
     * the array it started with.
     */
    private PrologStreamProvider[] providers = EmptyArray;
    /**
     * Used when opening or creating and for registering the name atom; getDatabase instead reads
     * the database pointer from the native record.
     */
    private final PrologSystem fDatabase;
    
    /**
     * Handle 0 means no native stream yet; one of the open or create methods must run before the
     * handle-based methods.
     */
    protected Stream(PrologSystem aDatabase) {
        this(aDatabase, 0);
    }
    
    protected Stream(PrologSystem aDatabase, long aHandle) {
        super(aHandle);
        fDatabase = aDatabase;
    }

    /**
     * Returns the object that create stored as the task, or null when the slot holds anything that
     * is not a PrologStream.
     */
    protected static PrologStream getTask(long aHandle) {
        Object task = PL.peekObject(aHandle, INDEX_TASK);
        if (task instanceof PrologStream) {
            return (PrologStream) task;
        }
        return null;
    }

    /**
     * Appends by copying into an array one element longer. The same provider can be added twice
     * and is then called twice.
     */
    @Override
    public synchronized void addProvider(PrologStreamProvider aProvider) { 
        PrologStreamProvider[] oldArray = providers;
        int oldCount = oldArray.length;
        PrologStreamProvider[] newArray = new PrologStreamProvider[oldCount + 1];
        System.arraycopy(oldArray, 0, newArray, 0, oldCount);
        newArray[oldCount] = aProvider;
        providers = newArray;
    }
    
    @Override
    public int atEndOfStream() {
        return PL.atEndOfStream(getHandle());
    }
    
    /**
     * Reports 1 at the first provider whose close returns non-zero, and the later providers are
     * not closed; with no providers it returns 0.
     */
    protected int close() {
        for (PrologStreamProvider hStreamProvider : providers) {
            if (hStreamProvider.close() != 0) return 1;
        }
        return 0;
    }
    
    @Override
    public int close(int aOptions) {
        // The native close runs first, while the handle is still valid. Afterwards the providers
        // are dropped and the handle is cleared, so later calls use handle 0.
        int hResult = PL.close(getHandle(), aOptions);
        providers = EmptyArray;
        setHandle(0);
        return hResult;
    }
    
    @Override
    public int create(String aName, int aMode, int aOptions) {
        long hHandle = PL.createStream(fDatabase.getHandle(), aName, this, aMode, aOptions);
        // A zero handle from native code is reported as 2310, and the current handle is left as it
        // was.
        if (hHandle == 0) return 2310;
        setHandle(hHandle);
        return 0;
    }

    public void destroy() {
        PL.destroyStream(getHandle());
        setHandle(0);
    }
    
    @Override
    public int flushOutput() {
        return PL.flushOutput(getHandle());
    }
    
    public int format(String aText, PrologTerm[] aArgs) {
        return PL.format(getHandle(), aText, aArgs);
    }
    
    /**
     * Slot 6 is INDEX_POSITION + INDEX_BYTE_COUNT; getCharCount, getLineNumber and getLinePosition
     * read the next three slots.
     */
    public int getByteCount() {
        return PL.peekInt(getHandle(), 6);
    }
    
    @Override
    public int getCharCount() {
        return PL.peekInt(getHandle(), 7);
    }
    
    /**
     * Builds a new Database wrapper around the record's pointer on each call, so two calls give
     * distinct objects.
     */
    public PrologSystem getDatabase() {
        return new Database(PL.peekPtr(getHandle(), INDEX_DBASE));
    }

    public int getErrorNo() {
        return PL.peekInt(getHandle(), INDEX_ERROR);
    }
    
    public int getLineNumber() {
        return PL.peekInt(getHandle(), 8);
    }
    
    public int getLinePosition() {
        return PL.peekInt(getHandle(), 9);
    }
    
    @Override
    public PrologPosition getMarker(int aMarkerIndex) {
        // Example: marker 1 starts at slot 14 and reads slots 14 to 17 as byte count, char count,
        // line number and line position.
        int index = INDEX_MARKER + aMarkerIndex * 4;
        return new Position(PL.peekInt(getHandle(), index + 0), 
                PL.peekInt(getHandle(), index + 1), PL.peekInt(getHandle(), index + 2),
                PL.peekInt(getHandle(), index + 3));
    }
    
    public int getMode() {
        return PL.peekInt(getHandle(), INDEX_MODE);
    }
    
    @Override
    public String getName() {
        return PL.getFunctorName(PL.peekPtr(getHandle(), INDEX_NAME));
    }
    
    public int getOptions() {
        return PL.peekInt(getHandle(), INDEX_OPTIONS);
    }

    @Override
    public PrologPosition getPosition() {
        return new Position(getByteCount(), getCharCount(), getLineNumber(), getLinePosition());
    }

    @Override
    public int getToken() {
        // A negative native result is reported as 0.
        int hResult = PL.getToken(getHandle());
        return hResult < 0 ?  0 : hResult;
    }
    
    public boolean isStandard() {
        return getName().equals("user");
    }
    
    @Override
    public int nl() {
        return sputs("\n");
    }

    @Override
    public int open(String aName, int aMode, int aOptions) {
        // Example: a native result of 0x2A is returned as code 42, while 0x7F3A1000 has bits above
        // the low 16 and is kept as the handle.
        long hHandle = PL.open(fDatabase.getHandle(), aName, aMode, aOptions);
        // a result that fits in the low 16 bits is an error code, not a handle
        if ((~0xffffL & hHandle) == 0L) return (int) hHandle;
        setHandle(hHandle);
        return 0;
    }

    @Override
    public int openBufferStream(String aName, int aBufferSize) {
        long hHandle = PL.openBufferStream(fDatabase.getHandle(), aName, aBufferSize);
        if (hHandle == 0) return 2310;
        setHandle(hHandle);
        return 0;
    }
    
    public int openNullStream(String aName, int aBufferSize) {
        long hHandle = PL.openNullStream(fDatabase.getHandle(), aName, aBufferSize);
        if (hHandle == 0) return 2310;
        setHandle(hHandle);
        return 0;
    }
    
    /**
     * Returns the first non-zero provider result without asking the remaining providers; a zero
     * count or an empty list returns 0.
     */
    protected int read(byte[] aBuffer, int aCount) {
        if (aCount != 0) {
            for (PrologStreamProvider hStreamProvider : providers) {
                int hResult = hStreamProvider.read(aBuffer, aCount);
                if (hResult != 0) return hResult;
            }
        }
        return 0;
    }

    @Override
    public PrologTerm readTerm(int aOptions) {
        long[] longs = new long[1];
        long[] hHeap = PL.readTerm(getHandle(), longs, aOptions);
        // The new Term shares the heap array returned by the native read.
        return new Term(fDatabase, longs[0], hHeap);
    }
    
    @Override
    public PrologTerm readTerm(int aOptions, PrologTerm[] aVarNames) {
        // Slot 0 receives the term and slots 1 to 6 the variable-name terms, so aVarNames may hold
        // at most six entries. Example: with two names, j is increased before each use, so they
        // are read from longs[1] and longs[2].
        long[] longs = new long[7];
        long[] heap = PL.readTerm(getHandle(), longs, aOptions);
        for (int j = 0, i = 0; i < aVarNames.length; i++) {
            aVarNames[i] = new Term(fDatabase, longs[j += 1], heap);
        }
        return new Term(fDatabase, longs[0], heap);
    }

    @Override
    public synchronized void removeProvider(PrologStreamProvider aProvider) {
        // Compares by identity and removes only the first match; an absent provider leaves the
        // array unchanged. Example: removing index 1 of three copies element 0, then copies
        // element 2 into position 1.
        int oldCount = providers.length;
        for (int i = 0; i < oldCount; i++) {
            if (providers[i] == aProvider) {
                if (oldCount == 1) {
                    providers = EmptyArray;
                } else {
                    PrologStreamProvider[] newArray = new PrologStreamProvider[oldCount -1];
                    System.arraycopy(providers, 0, newArray, 0, i);
                    System.arraycopy(providers, i + 1, newArray, i, oldCount - i - 1);
                    providers = newArray;
                }
                return;
            }
        }
    }
    
    @Override
    public PrologMessage scanToken() {
        String[] text = new String[1];
        int token = PL.scanToken(getHandle(), text);
        // A negative token code is reported as 0, as in getToken.
        return new Token(token < 0 ? 0 : token, text[0]);
    }

    /**
     * Passes the position to each provider's control method and returns 1 at the first non-zero
     * answer, skipping the rest.
     */
    protected int seek(int aByteCount, int aCharCount, int aLineNumber, int aLinePosition) {
        for (PrologStreamProvider hStreamProvider : providers) {
            if (hStreamProvider.control(aByteCount, aCharCount, aLineNumber, aLinePosition) != 0) return 1;
        }
        return 0;
    }

    @Override
    public void setConsole(PrologStream aConsole) {
        // Stores only the console's native handle in the record, not the Java object.
        PL.pokePtr(getHandle(), INDEX_CONSOLE, aConsole.getHandle()); 
    }

    public void setMode(int aMode) {
        PL.pokeInt(getHandle(), INDEX_MODE, aMode);
    }
    
    public void setName(String aName) {
        // Registers the name in fDatabase as a zero-arity functor and stores its pointer, which
        // getName reads back.
        PL.pokePtr(getHandle(), INDEX_NAME, PL.addFunctor(fDatabase.getHandle(), aName, 0));
    }

    public void setOptions(int aOptions) {
        PL.pokeInt(getHandle(), INDEX_OPTIONS, aOptions);
    }
    
    @Override
    public int setPosition(int aByteCount, int aCharCount, int aLineNumber, int aLinePosition) {
        return PL.setStreamPosition(getHandle(), aByteCount, aCharCount, aLineNumber, aLinePosition);
    }

    @Override
    public int setPosition(PrologPosition aPosition) {
        return setPosition(aPosition.getByteCount(), aPosition.getCharCount(), aPosition.getLineNumber(), aPosition.getLinePosition());
    }
    
    @Override
    public int sputs(String aText) {
        return PL.sputs(aText, getHandle());
    }
    
    public int write(PrologTerm aTerm) {
        // Writes at priority 1200 with no flags.
        return writeTerm(aTerm, 1200, 0);
    }
    
    /**
     * Every provider must accept the full count. A short or failed write returns -1 at once and
     * skips the remaining providers; with no providers the method returns aCount.
     */
    protected int write(byte[] aBuffer, int aCount) {
        if (aCount != 0) {
            for (PrologStreamProvider hStreamProvider : providers) {
                if (hStreamProvider.write(aBuffer, aCount) != aCount) return -1;
            }
        }
        return aCount;
    }
    
    @Override
    public int writeTerm(PrologTerm aTerm, int aPriority, int aFlags) {
      return PL.writeTerm(getHandle(), aTerm.getHandle(), aTerm.getLongs(), aPriority, aFlags);
    }
    
    /**
     * Returns the result of writing the term; the result of the newline is not checked.
     */
    public int writeln(PrologTerm aTerm) {
        int hResult = write(aTerm);
        nl();
        return hResult;
    }
}
