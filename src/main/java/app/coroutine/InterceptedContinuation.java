/*
 * Adds a coroutine context and a lazily built, cached intercepted form to BaseContinuation.
 * intercepted() asks the context's ContinuationInterceptor to wrap this object once.
 * releaseIntercepted, which resumeWith calls after each finished frame, hands that wrapper back to
 * the interceptor.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class InterceptedContinuation extends BaseContinuation {
  private CoroutineContext context;
  /**
   * Transient, so after deserialization the field is null and the next intercepted() call builds
   * the wrapper again.
   */
  private transient Continuation<Object> intercepted;

  @Override
  public CoroutineContext getContext() {
    CoroutineContext c = this.context;
    Intrinsics.checkNotNull(c);
    return c;
  }

  public final Continuation<Object> intercepted() {
    Continuation<Object> intercepted = this.intercepted;
    ContinuationInterceptor continuationInterceptor;

    if (intercepted == null) {
      if ((continuationInterceptor = getContext().get(ContinuationInterceptor.Key)) == null)
        intercepted = this; else {
        intercepted = continuationInterceptor.interceptContinuation(this);
      }
      this.intercepted = intercepted;
    }
    return intercepted;
  }

  @Override
  protected void releaseIntercepted() {
    Continuation<Object> intercepted = this.intercepted;
    if (intercepted != null && 
        intercepted != this) {
      ContinuationInterceptor continuationInterceptor =
              getContext().get(ContinuationInterceptor.Key);
      // Assumes the context still holds the interceptor that made the wrapper; without one this
      // throws instead of releasing.
      Intrinsics.checkNotNull(continuationInterceptor);
      continuationInterceptor.releaseInterceptedContinuation(intercepted);
    }
    // The cache now holds CompletedContinuation.INSTANCE rather than null, so intercepted() will
    // not recompute it.
    this.intercepted = CompletedContinuation.INSTANCE;
  }
}
