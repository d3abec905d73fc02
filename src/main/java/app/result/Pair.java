package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * A generic pair container with two typed values {@code (a, b)}.
 * Implements value semantics via {@link #equals} / {@link #hashCode}.
 *
 * <pre>{@code
 * Pair<String, Integer> p = new Pair<>("hello", 5);
 * System.out.println(p.getFirst());  // hello
 * System.out.println(p);             // (hello, 5)
 * }</pre>
 *
 * @param <A> the type of the first element
 * @param <B> the type of the second element
 */
public final class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A a, B b) {
        this.first = a;
        this.second = b;
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }

    /** Component accessor, equivalent to {@link #getFirst()}. */
    public A component1() { return first; }
    /** Component accessor, equivalent to {@link #getSecond()}. */
    public B component2() { return second; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Type arguments are erased at run time, so pairs with different declared types but equal
        // values compare equal.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        // Intrinsics.areEqual treats two nulls as equal, so null fields compare without throwing.
        return Intrinsics.areEqual(first, pair.first)
            && Intrinsics.areEqual(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, and the two hashes combine as 31 * first + second; for example,
        // hashes 1 and 2 give 33. Pairs that are equal therefore hash alike.
        int result = (first == null) ? 0 : first.hashCode();
        result = 31 * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "(" + first + ", " + second + ")";
    }
}
