package app.continuation;

import app.coroutine.InterceptedContinuation;

class ContinuationHelper {
    /**
     * Returns the intercepted form of an InterceptedContinuation; any other continuation comes
     * back unchanged.
     */
    public static <T> a2.d_2<T> unwrap(
            a2.d_2<? super T> continuation
    )  {
        j2.f_2.d(continuation, "<this>");
        InterceptedContinuation
        impl = continuation instanceof InterceptedContinuation ? (InterceptedContinuation) continuation : null;
        return (impl != null ? (a2.d_2<T>)impl.intercepted() : (a2.d_2<T>)continuation);
    }
}
