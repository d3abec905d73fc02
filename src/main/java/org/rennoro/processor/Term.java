/*
 * Represents one Prolog term as a handle into a heap held as a long array, and delegates type
 * tests, accessors and conversions on that pair to PL native calls. The make methods build a new
 * term in native code, overwrite this object's heap and handle, and return this. getArg and
 * getArgs create terms that share a heap with their source, while toAtom, numbervars and unifyArgs
 * create terms on the heap the native call returns. Text comes from toText, which handles a
 * missing heap and a variable before any native call.
 */
package org.rennoro.processor;

import java.util.Arrays;

import prolog.PrologFunctor;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class Term extends Element implements PrologTerm {

    /**
     * Supplies the handle for building terms, plus the lock and the existence check used by
     * getText(int).
     */
    private final PrologSystem database;
    /**
     * Null until a make method or the three-argument constructor supplies a heap; isValid reports
     * whether it is set.
     */
    private long[] fHeap;

    /**
     * Leaves the heap unset, so the term is invalid until a make method runs.
     */
    protected Term(PrologSystem aDatabase) {
        this.database = aDatabase;
    }

    protected Term(PrologSystem aDatabase, long aHandle, long[] aHeap) {
        this.database = aDatabase;
        fHandle = aHandle;
        fHeap = aHeap;
    }

    @Override
    public boolean isCompound() {
        return PL.isStruct(fHandle, fHeap);
    }

    @Override
    public PrologTerm makeCompound(String aName, PrologTerm[] aArgs) {
        long[] longs = new long[1];
        // The arity is taken from aArgs.length, whereas makeStructure passes its own arity.
        fHeap = PL.putStruct(database.getHandle(), aName, aArgs.length, aArgs, longs);
        setHandle(longs[0]);
        return this;
    }

    @Override
    public boolean isTrue() {
        return "true".equals(getFunctor().getName());
    }

    @Override
    public PrologTerm makeAtom(String aText) {
        long[] longs = new long[1];
        fHeap = PL.putAtom(database.getHandle(), aText, longs);
        setHandle(longs[0]);
        return this;
    }

    @Override
    public boolean isInteger() {
        return PL.isInteger(fHandle, fHeap);
    }

    @Override
    public boolean isNil() {
        // Checks for an atom first, so the functor is read only for atoms.
        return isAtom() && getFunctor().getName().equals("[]");
    }

    @Override
    public boolean isCallable() {
        return PL.isCallable(fHandle, fHeap);
    }

    @Override
    public PrologTerm getArg(int aIndex) {
        // The argument shares this term's heap. Indexes start at 1: isFunctor reads the name with
        // getArg(1) and the arity with getArg(2).
        return new Term(database, PL.arg(aIndex, fHandle, fHeap), fHeap);
    }

    @Override
    public boolean isVar() {
        return PL.isVar(fHandle, fHeap);
    }

    @Override
    public PrologTerm toAtom() {
        long[] longs = new long[1];
        // Leaves this term unchanged, unlike the make methods, and returns a new term on the heap
        // the native call gives back.
        long[] heap = PL.toAtom(database.getHandle(), getHandle(), getLongs(), longs);
        return new Term(database, longs[0], heap);
    }

    @Override
    public PrologTerm[] getArgs() {
        long[] longs = PL.univ(fHandle, fHeap);
        // A null native result is passed on; otherwise each element becomes a term on this term's
        // heap.
        if (longs == null) return null;
        int hArity = longs.length;
        PrologTerm[] hResult = new PrologTerm[hArity];
        for (int i = 0; i < hArity; i++) {
            hResult[i] = new Term(database, longs[i], fHeap);
        }
        return hResult;
    }

    @Override
    public PrologTerm makeInteger(long aValue) {
        long[] longs = new long[1];
        fHeap = PL.putInteger(aValue, longs);
        setHandle(longs[0]);
        return this;
    }

    @Override
    public boolean isFunctor(String aName, int aArity) {
        // Matches a Name/Arity indicator. Example: for isFunctor("foo", 2), the term must be
        // foo/2, that is '/' with two arguments, the atom foo first and the integer 2 second.
        return hasFunctor("/", 2) && getArg(1).isAtomNamed(aName) && getArg(2).isArityOf(aArity);
    }

    @Override
    public double toDouble() {
        return PL.getFloat(fHandle, fHeap);
    }

    @Override
    public boolean isList() {
        return PL.isList(fHandle, fHeap);
    }

    @Override
    public boolean isAtomic() {
        return isAtom() || isNumber();
    }

    @Override
    public boolean isFloat() {
        return PL.isFloat(fHandle, fHeap);
    }

    @Override
    public boolean isArityOf(int aArity) {
        // getInteger runs only after the term is confirmed to be an integer.
        return PL.isInteger(fHandle, fHeap)
                && PL.getInteger(fHandle, fHeap) == aArity;
    }

    @Override
    public PrologFunctor getFunctor() {
        return new Functor(PL.getFunctor(fHandle, fHeap));
    }

    @Override
    public boolean isEndOfFile() {
        return isAtomNamed("end_of_file");
    }

    @Override
    public boolean isAtom() {
        return PL.isAtom(fHandle, fHeap);
    }

    @Override
    public boolean equals(Object aObj) {
        if (aObj instanceof PrologTerm) {
            // Equal when the handles match and the heaps hold the same values, so two separate
            // heap arrays with equal contents compare equal.
            return (fHandle == ((PrologTerm) aObj).getHandle()) && Arrays.equals(fHeap, ((PrologTerm) aObj).getLongs());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return PL.termHash(fHandle, fHeap);
    }

    @Override
    public long[] getLongs() {
        return fHeap;
    }

    @Override
    public boolean isChar() {
        // True for atoms whose name is exactly one character long; getChar returns that character
        // and needs a non-empty name.
        return isAtom() && getFunctor().getName().length() == 1;
    }

    @Override
    public boolean isValid() {
        return fHeap != null;
    }

    @Override
    public PrologTerm numbervars(int aFlag) {
        long[] longs = new long[1];
        long[] hHeap = PL.numbervars(database.getHandle(), getHandle(), getLongs(), aFlag, longs);
        return new Term(database, longs[0], hHeap);
    }

    @Override
    public String getText() {
        // 149 differs from the 148 that toString passes only in bit 0.
        return toText(149);
    }

    @Override
    public int length() {
        return PL.length(fHandle, fHeap);
    }

    public boolean isAcyclic() {
        return PL.acyclicTerm(fHandle, fHeap);
    }

    @Override
    public char getChar() {
        return getFunctor().getName().charAt(0);
    }

    public boolean isNumber() {
        return isInteger() || isFloat();
    }

    @Override
    public PrologTerm makeFloat(double aValue) {
        long[] longs = new long[1];
        fHeap = PL.putFloat(aValue, longs);
        setHandle(longs[0]);
        return this;
    }

    /**
     * A null heap and a term for which isVar is true are answered before any native call.
     */
    public String toText(int aFlag) {
        if (fHeap == null) return "__error__";
        if (isVar()) return "_";
        // cyclic terms need the extra 0x80000 flag
        int hFlags = isAcyclic() ? aFlag : aFlag | 0x80000;
        return PL.termText(database.getHandle(), fHandle, fHeap, hFlags);
    }

    @Override
    public long getLong() {
        return PL.getInteger(fHandle, fHeap);
    }

    @Override
    public boolean isAtomNamed(String aText) {
        return PL.isAtom(fHandle, fHeap)
                && PL.getFunctorName(PL.getFunctor(fHandle, fHeap)).equals(aText);
    }

    @Override
    public PrologTerm[] unifyArgs(PrologTerm aSource, PrologTerm[] aArgs) {
        long[] longs = new long[1];
        // A null heap from match means failure. On success, longs[0] receives the position in the
        // new heap that corresponds to this term's handle.
        long[] hHeap = PL.match(aSource.getHandle(), aSource.getLongs(), getHandle(), getLongs(), longs);
        if (hHeap == null) return null;
        int hArity = aArgs.length;
        PrologTerm[] hResult = new PrologTerm[hArity];
        // For a power-of-two cell size, the negated size clears the bits below the cell alignment.
        // Example: with 8-byte cells, longs[0] 0x1005 and handle 0x0F03 give 0x1000 - 0x0F00 =
        // 0x100, so an argument handle 0x0F21 moves to 0x1021 in the new heap.
        long hMask = -PL.getSizeofCell();
        long hOffset = (longs[0] & hMask) - (getHandle() & hMask);
        for (int i = 0; i < hArity; i++) {
            hResult[i] = new Term(database, aArgs[i].getHandle() + hOffset, hHeap);
        }
        return hResult;
    }

    @Override
    public boolean isBoolean() {
        return isAtom() && ("true".equals(getFunctor().getName()) || "false".equals(getFunctor().getName()));
    }

    @Override
    public String toString() {
        return toText(148);
    }

    @Override
    public boolean hasFunctor(String aName, int aArity) {
        if (isAtom() || isCompound()) {
            return getFunctor().matches(aName, aArity);
        }
        return false;
    }

    @Override
    public PrologTerm makeStructure(String aName, int aArity, PrologTerm[] aArgs) {
        long[] longs = new long[1];
        fHeap = PL.putStruct(database.getHandle(), aName, aArity, aArgs, longs);
        setHandle(longs[0]);
        return this;
    }

    @Override
    public String getText(int aKind) {
        // Checks exists() and converts under the database lock; once the database no longer
        // exists, it returns "__error__".
        synchronized (database.getLock()) {
            return database.exists() ? toText(aKind) : "__error__";
        }
    }

    @Override
    public int getInt() {
        // The cast keeps only the low 32 bits of larger values.
        return (int) PL.getInteger(fHandle, fHeap);
    }
}
