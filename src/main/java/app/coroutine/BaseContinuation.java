package app.coroutine;

import java.io.Serializable;

public abstract class BaseContinuation implements a2.d_2<Object>, 
                                                  CallerFrame,
                                                  Serializable {
  private a2.d_2<Object> completion;

  public final a2.d_2<Object> getCompletion() {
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
  public final void i(Object result) {
    a2.d_2<Object> current = this;
    while (true) {
      c2.g_2.a(current);
      BaseContinuation currentCont = (BaseContinuation)current;
      current = currentCont.getCompletion();
      j2.f_2.b(current);
      
      Object r;
      try {
        r = currentCont.invokeSuspend(result);
        // A result identical to b2.b_2.b() stops resumption here.
        if (r == b2.b_2.b()) {
          return;
        }
        x1.e_2.a_2 companion = x1.e_2.e;
        r = x1.e_2.a(r);
      } catch (Throwable te) {
        x1.e_2.a_2 companion = x1.e_2.e;
        r = x1.e_2.a(x1.f_2.a(te));
      }

      // Released before the result moves on, so each frame releases once per completion.
      currentCont.releaseIntercepted();

      // A completion that is not a BaseContinuation receives the result directly, and the loop
      // ends.
      if (!(current instanceof BaseContinuation)) {
        current.i(r);
        return;
      }
      result = r;
    }
  }

  @Override
  public StackTraceElement getStackTraceElement() {
    return c2.f_2.d(this);
  }

  @Override
  public String toString() {
    Object alternative = getStackTraceElement();
    if (alternative == null) {
      alternative = getClass().getName();
    }
    return j2.f_2.i(
      "Continuation at ", alternative);
  }
}
