/*
 * Debug thread wrapping one Prolog engine: it listens to the engine's port callbacks, turning them
 * into change, suspend and terminate events, and drives stepping, resuming and run-to-line through
 * the engine. Suspends mark the cached stack stale, and the frames are rebuilt lazily on the next
 * frame request, reusing unchanged frame objects. Stepping, state checks and naming synchronize on
 * a private lock object.
 */
package app.debug.model;

import android.annotation.SuppressLint;

import app.debug.api.RegisterContainer;
import app.debug.api.ThreadElement;
import app.debug.source.LineBreakpoint;
import app.debug.source.SourceResolver;
import app.debug.ui.ProcessRegistry;
import app.prolog.StringQuotes;
import runtime.ProcessContext;
import prolog.PrologConstants;
import prolog.PrologEngine;
import prolog.PrologFrame;
import prolog.PrologSystem;

import java.text.MessageFormat;
import java.util.ArrayList;

public class DebugThread extends DebugElement implements app.debug.api.DebugThread, PrologEngine.EngineListener {
  private static final StackFrame[] EMPTY_FRAMES = new StackFrame[0];
  private final PrologEngine threadHandle;
  /**
   * Cached frames, top first; stackDirty says they must be rebuilt before the next read.
   */
  private StackFrame[] frames = EMPTY_FRAMES;
  private boolean stackDirty;
  private final Object lock = new Object();

  public DebugThread(DebugTarget target, PrologEngine threadContext) {
    super(target);
    this.threadHandle = threadContext;
    threadContext.addListener(this);
    fireCreateEvent();
  }

  private boolean checkResumable() {
    synchronized (getLock()) {
      return !isAnimating() && isIdle() && canResume();
    }
  }

  private void handleEventResult(PrologEngine threadContext) {
    // Results 0 to 3 suspend with detail 8; result 4 only focuses the launch in the process
    // registry; result 5 picks the detail from the signal bits, checking bit 1, then 2, then 4, so
    // signal 6 gives 16. Other results, and a signal with none of these bits, fire nothing.
    switch (threadContext.getResult()) {
      case 0:
      case 1:
      case 2:
      case 3:
        suspendWithDetail(8);
        break;
      case 4:
        ProcessRegistry.getInstance().focus(getLaunch());
        break;
      case 5:
        int signal = threadContext.getSignal();
        if ((signal & 1) != 0)
          suspendWithDetail(32);
        else if ((signal & 2) != 0)
          suspendWithDetail(16);
        else if ((signal & 4) != 0)
          suspendWithDetail(8);
        break;
    }
  }

  private void suspendWithDetail(int detail) {
    // Marking the stack stale first means listeners reacting to the suspend event read fresh
    // frames.
    stackDirty = true;
    fireSuspendEvent(detail);
  }

  private void refreshFrames() {
    if (!stackDirty) return;

    synchronized (getLock()) {
      // While the engine is busy the frames are dropped rather than read.
      if (!isBusy()) {
        PrologFrame[] rawFrames = threadHandle.getFrames();
        StackFrame[] newFrames = new StackFrame[rawFrames.length];
        int i = newFrames.length - 1;
        int j = frames.length - 1;
        // Walks both arrays from the bottom and reuses existing StackFrame objects while their
        // handles match, reloading the debug info of flagged ones. Index 0, the top, is never
        // reused. E.g. old [a,b,c] and raw [x,b,c]: c and b are kept and a new frame is built for
        // x.
        while ((i > 0) && (j > 0) && rawFrames[i].equals(frames[j].getHandle())) {
          // copy equivalent frames
          if (frames[j].getHandle().isFlagged())
            frames[j].invalidateDebugInfo();
          newFrames[i--] = frames[j--];
        }
        for (; i >= 0; --i)
          newFrames[i] = new StackFrame(this, rawFrames[i]);
        frames = newFrames;
      } else
        frames = EMPTY_FRAMES;
    }

    stackDirty = false;
  }

  private boolean isAnimating() {
    return getDebugTarget().isAnimating();
  }

  @Override
  public boolean isResumable() {
    return checkResumable();
  }

  @Override
  public app.debug.api.StackFrame getTopFrame() {
    // Returns the first frame from the top that is current, or null when there is none.
    refreshFrames();
    for (StackFrame frame : frames) {
      if (frame.isCurrent())
        return frame;
    }
    return null;
  }

  @Override
  public int handleRetry(PrologEngine context, int port) {
    return 1;
  }

  @Override
  public void stepInto() {
    synchronized (getLock()) {
      fireResumeEvent(1);
      // A nonzero step result is reported as a suspend with detail 8, like results 0 to 3 in
      // handleEventResult.
      if (threadHandle.step(0, 0L, 0) != 0) {
        suspendWithDetail(8);
      }
    }
  }

  @Override
  public void stepOver() {
    synchronized (getLock()) {
      fireResumeEvent(2);
      // Unlike stepInto, the step result is not checked here.
      threadHandle.step(1, 0L, 0);
    }
  }

  @Override
  public RegisterContainer[] getRegisterGroups() {
    // Builds new groups on every call, so each caller gets fresh, lazily filled register lists.
    RegisterGroup[] children = new RegisterGroup[2];
    children[0] = new RegisterGroup(this, 0);
    children[1] = new RegisterGroup(this, 1);
    return children;
  }

  @Override
  public boolean isSteppable() {
    int port = threadHandle.getPort();
    // Needs checkResumable and a port with bit 1 or bit 8 set while bits 0x10 and 0x20 are both
    // clear; port 9 passes, port 0x11 does not.
    return
      checkResumable() &&
      ((port & 9) != 0) &&
      ((port & 0x30) == 0);
  }

  protected PrologSystem getDatabase() {
    return getProcessContext().getDatabase();
  }

  @SuppressLint("Assert")
  @Override
  public int handleStep(PrologEngine threadContext, int port) {
    // Every port except 7 fires a change event, and port 0 also checks the result for a suspend.
    // Port 7 unsubscribes and fires terminate. Always returns 0.
    synchronized (getLock()) {
      switch (port) {
        case 0: {
          fireChangeEvent(256);
          handleEventResult(threadContext);
          break;
        }
        case 7: {
          threadHandle.removeListener(this);
          fireTerminateEvent();
          break;
        }
        default:
          fireChangeEvent(256);
      }
      return 0;
    }
  }

  @Override
  public PrologEngine getHandle() {
    return threadHandle;
  }

  @Override
  public boolean hasBreakpointAt(String sourceName, int lineNumber) {
    synchronized (getLock()) {
      return (checkResumable() && SourceResolver.getInstance().findBreakpoint(getDatabase(), sourceName, lineNumber) != null);
    }
  }

  public Object getLock() {
    return lock;
  }

  protected ProcessContext getProcessContext() {
    return getDebugTarget().getProcessContext();
  }

  @Override
  public boolean canResume() {
    return threadHandle.canResume();
  }

  @Override
  public boolean canSuspend() {
    // Same test as isBusy: a thread can be suspended when its engine is not idle.
    return !threadHandle.isIdle();
  }

  public boolean isBusy() {
    return !threadHandle.isIdle();
  }

  @Override
  public void stepReturn() {
    synchronized (getLock()) {
      fireResumeEvent(4);
      threadHandle.step(2, 0L, 0);
    }
  }

  @Override
  public String getName() {
    synchronized (getLock()) {
      // The process's main engine is labelled main and others by their handle in hex; the text
      // reads Thread [label] (status; result; detail), with the result only when status is 0 and
      // the detail only when present, all in lower case.
      String label = getProcessContext().getEngine() == threadHandle ? "main" : Long.toHexString(threadHandle.getHandle());

      // build details string
      ArrayList<String> details = new ArrayList<>();
      details.add(PrologConstants.statusNames[threadHandle.getStatus()].toLowerCase());
      if (threadHandle.getStatus() == 0)
        details.add(PrologConstants.resultNames[threadHandle.getResult()].toLowerCase());
      String detailsState = threadHandle.getDetailReport();
      if (detailsState != null)
        details.add(detailsState.toLowerCase());
      String detailReport = StringQuotes.joinWith(details, "; ");
      return MessageFormat.format("Thread [{0}] ({1})", label, detailReport);
    }
  }

  @Override
  public boolean isIdle() {
    return threadHandle.isIdle();
  }

  @Override
  public void suspend() {
    threadHandle.suspend(0);
  }

  @Override
  public boolean isResumableNow() {
    return checkResumable();
  }

  @Override
  public void resume() {
    fireResumeEvent(32);
    threadHandle.setDebugMode(0);
    threadHandle.setSignal(0);
    threadHandle.resume();
  }

  @Override
  public app.debug.api.StackFrame[] getStackFrames() {
    refreshFrames();
    // Returns the cached array itself, after a rebuild if it was stale.
    return frames;
  }

  @Override
  public void runToLine(String path, int line, boolean isOnce) {
    synchronized (getLock()) {
      // The line must resolve to a breakpoint; its address is the step target, with isOnce passed
      // as 1 or 0.
      LineBreakpoint lineBreakpoint = SourceResolver.getInstance().findBreakpoint(getDatabase(), path, line);
      fireResumeEvent(32);
      threadHandle.step(3, lineBreakpoint.getAddress(), isOnce ? 1 : 0);
    }
  }

  @Override
  public <T> T getAdapter(Class<T> clazz) {
    if (clazz == ThreadElement.class)
      return (T) this;

    return super.getAdapter(clazz);
  }
}
