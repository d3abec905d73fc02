/*
 * Returns the interceptor-wrapped form of an InterceptedContinuation, created and cached on first
 * use, and any other continuation unchanged; a null argument throws from checkNotNullParameter.
 */
package app.continuation;

import app.coroutine.InterceptedContinuation;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

class ContinuationHelper {
    public static <T> Continuation<T> unwrap(
            Continuation<? super T> continuation
    )  {
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        InterceptedContinuation
        impl = continuation instanceof InterceptedContinuation ? (InterceptedContinuation) continuation : null;
        return (impl != null ? (Continuation<T>)impl.intercepted() : (Continuation<T>)continuation);
    }
}
