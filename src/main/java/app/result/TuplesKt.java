package app.result;

public final class TuplesKt {

    /**
     * Creates a pair from the two values.
     */
    public static <A, B> Pair<A, B> to(A a, B b) {
        // The first argument becomes first and the second becomes second, as with the constructor.
        return new Pair<>(a, b);
    }

}
