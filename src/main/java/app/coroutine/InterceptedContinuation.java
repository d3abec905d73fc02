package app.coroutine;

public abstract class InterceptedContinuation extends BaseContinuation {
  private a2.f_2 context;
  /**
   * Transient: after deserialization it is null and intercepted() recomputes it.
   */
  private transient a2.d_2<Object> intercepted;

  @Override
  public a2.f_2 d() {
    a2.f_2 c = this.context;
    j2.f_2.b(c);
    return c;
  }

  /**
   * Computed once and cached; with no interceptor in the context, this continuation is its own
   * intercepted form.
   */
  public final a2.d_2<Object> intercepted() {
    a2.d_2<Object> intercepted = this.intercepted;
    a2.e_2 continuationInterceptor;

    if (intercepted == null) {
      if ((continuationInterceptor = d().get(a2.e_2.a_5)) == null)
        intercepted = this; else {
        intercepted = continuationInterceptor.n(this);
      }
      this.intercepted = intercepted;
    }
    return intercepted;
  }

  @Override
  protected void releaseIntercepted() {
    a2.d_2<Object> intercepted = this.intercepted;
    // Only a wrapper created by the interceptor is handed back to it.
    if (intercepted != null && 
        intercepted != this) {
      a2.e_2 continuationInterceptor =
              (a2.e_2)d().get(a2.e_2.a_5);
      j2.f_2.b(continuationInterceptor);
      continuationInterceptor.k(intercepted);
    }
    // The cache now holds c2.b_2.e rather than null, so intercepted() will not recompute it.
    this.intercepted = c2.b_2.e;
  }
}
