/*
 * Runs a chain of suspended frames, each holding the completion it resumes when done. resumeWith
 * walks that chain in a loop rather than by recursion: each frame's invokeSuspend gets the
 * previous frame's result, and a thrown exception becomes a failure result. The first completion
 * that is not a BaseContinuation receives the final value. getCallerFrame and getStackTraceElement
 * expose the chain for debugging, and toString reuses the latter.
 */
package app.coroutine;

import java.io.Serializable;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseContinuation implements Continuation<Object>, 
                                                  CallerFrame,
                                                  Serializable {
  private Continuation<Object> completion;

  public final Continuation<Object> getCompletion() {
    return this.completion;
  }

  @Override
  public CallerFrame getCallerFrame() {
    return (completion instanceof CallerFrame) ? 
            (CallerFrame)completion : null;
  }

  protected abstract Object invokeSuspend(Object result);

  protected void releaseIntercepted() {
  }

  @Override
  public final void resumeWith(Object result) {
    Continuation<Object> current = this;
    while (true) {
      DebugProbesKt.probeCoroutineResumed(current);
      BaseContinuation currentCont = (BaseContinuation)current;
      current = currentCont.getCompletion();
      // A frame without a completion throws here, before its invokeSuspend runs.
      Intrinsics.checkNotNull(current);
      
      Object r;
      try {
        r = currentCont.invokeSuspend(result);
        // A result identical to IntrinsicsKt.getCOROUTINE_SUSPENDED() stops resumption here.
        if (r == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
          return;
        }
        // Result's constructor is the identity on the value, so r stays as it is.
      } catch (Throwable te) {
        r = ResultKt.createFailure(te);
      }

      // Runs after each frame finishes, with a value or a failure, but not when it suspends.
      currentCont.releaseIntercepted();

      if (!(current instanceof BaseContinuation)) {
        current.resumeWith(r);
        return;
      }
      result = r;
    }
  }

  @Override
  public StackTraceElement getStackTraceElement() {
    // DebugMetadataKt.getStackTraceElement reads the same @DebugMetadata, but only of kotlin's own
    // BaseContinuationImpl: the label field names the line of the current suspension point.
    DebugMetadata m = getClass().getAnnotation(DebugMetadata.class);
    if (m == null) {
      return null;
    }
    int label;
    try {
      java.lang.reflect.Field f = getClass().getDeclaredField("label");
      f.setAccessible(true);
      // The label is shifted by one, so label 3 reads m.l()[2]; a label of 0, or a missing or
      // unreadable field, gives line -1.
      label = ((Integer)f.get(this)) - 1;
    } catch (Exception e) {
      label = -1;
    }
    return new StackTraceElement(m.c(), m.m(), m.f(), label < 0 ? -1 : m.l()[label]);
  }

  @Override
  public String toString() {
    Object location = getStackTraceElement();
    if (location == null) {
      location = getClass().getName();
    }
    return Intrinsics.stringPlus(
      "Continuation at ", location);
  }
}
