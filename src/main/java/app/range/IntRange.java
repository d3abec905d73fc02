/*
 * A closed range of ints with step 1, where first greater than last means empty. All empty ranges
 * compare equal and share the hash -1, while other ranges compare and hash by their bounds.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

/**
 * A range of values of type `Int`.
 */
public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges are equal whatever their bounds, e.g. 5..1 equals 1..0; otherwise
            // both bounds must match.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (getFirst() != ((IntRange) other).getFirst() || getLast() != ((IntRange) other).getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Example: 2..5 hashes to 2*31+5 = 67; large bounds overflow and wrap without error.
        return (getFirst() * 31) + getLast();
    }

    @Override
	public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
	public String toString() {
	    // Empty ranges print their raw bounds too, e.g. "1..0".
	    return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
