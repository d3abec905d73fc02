/*
 * Debug target for one launch: it follows the engines of the launch's process, keeps one
 * DebugThread per engine in insertion order, and fans resume, suspend and query calls out over
 * them. Engine port callbacks in handleStep add and drop threads and end the target when the last
 * one goes, while annotation callbacks switch the matching line breakpoints in the database on or
 * off. An optional animation loop on its own thread steps resumable threads at a configured delay.
 * The thread map is guarded by its own monitor; handleStep also holds the target's lock, taking it
 * before the map's.
 */
package app.debug.model;

import android.annotation.SuppressLint;

import breakpoints.Annotation;
import breakpoints.AnnotationListener;
import breakpoints.AnnotationManager;
import app.debug.source.LineBreakpoint;
import app.debug.source.SourceResolver;
import app.debug.source.SymbolIndex;
import app.prolog.EngineFactory;
import runtime.ProcessContext;
import settings.AppSettings;
import org.rennoro.ui.LaunchSpec;
import org.rennoro.xp.process.ScriptHost;
import prolog.PrologClause;
import prolog.PrologEngine;
import prolog.PrologSystem;

import java.util.LinkedHashMap;
import java.util.Map;

public class DebugTarget extends DebugElement implements app.debug.api.DebugTarget, AnnotationListener, PrologEngine.EngineListener {
  private final LaunchSpec launch;
  /**
   * Keyed by engine; insertion order fixes the order used by selectThread and getThreads. Every
   * access locks on the map itself.
   */
  private final Map<PrologEngine, DebugThread> threadMap = new LinkedHashMap<PrologEngine, DebugThread>();
  private Runnable animationTask;
  /** The thread of the current animation loop; an older loop that is still running ends on its own. */
  private volatile Thread animationThread;
  /**
   * With installedCount, tallies the enabled annotations seen by installBreakpoints and how many
   * of them could not be enabled; neither is reset.
   */
  private int failedCount;
  private volatile boolean animating;
  private int installedCount;

  public DebugTarget(LaunchSpec launch) {
    super(null);
    setDebugTarget(this);
    // launch must be set before the calls below, since getProcessContext and getDatabase read it.
    this.launch = launch;
    // Listening on the process's engine is what brings port callbacks into handleStep, where
    // DebugThreads are created.
    getProcessContext().getEngine().addListener(this);
    AnnotationManager.getInstance().addListener(this);
    installBreakpoints();
  }

  /**
   * Runs on its own thread. It picks the first idle, resumable thread and steps it at the
   * configured delay (default 500 ms) until that thread stops being idle and resumable. It ends
   * when animation is switched off, a newer loop has started or no thread can resume; only the
   * current loop then clears the flag.
   */
  private void runAnimationLoop() {
    while (isAnimating() && animationThread == Thread.currentThread() && hasResumableThread()) {
      app.debug.api.DebugThread thread = selectThread(null);
      // Another thread may have taken the resumable thread since the check.
      if (thread == null) continue;
      do {
        thread.stepInto();
        // Stops right after a step if animation was switched off or replaced, without waiting out
        // the delay.
        if (!isAnimating() || animationThread != Thread.currentThread()) break;
        try {
          Thread.sleep(AppSettings.getInt("animationDelay", 500));
        } catch (InterruptedException e) {
          // Ignore interrupted sleep
        }
      }
      while (thread.isIdle() && thread.canResume());
    }

    // Locked with toggleAnimation so a loop that was replaced does not clear the flag a newer loop
    // set; e.g. on, off, on in quick succession: the first loop ends, sees a different
    // animationThread and leaves animating true.
    synchronized (this) {
      if (animationThread == Thread.currentThread()) animating = false;
    }
  }

  /**
   * Returns true only when the annotation has a non-negative line, that line resolves to a
   * breakpoint and the database toggle returns 0.
   */
  private boolean setBreakpointEnabled(Annotation annotation, boolean isEnabled) {
    boolean isDone = false;
    int lineNumber = annotation.getLine();
    if (lineNumber >= 0) {
      String sourceName = annotation.getLocation();
      SourceResolver resolver = SourceResolver.getInstance();
      LineBreakpoint breakpoint = resolver.findBreakpoint(getDatabase(), sourceName, lineNumber);
      if ((breakpoint != null) && (getDatabase().toggleBreakpoint(breakpoint.getAddress(), isEnabled) == 0))
        isDone = true;
    }
    return isDone;
  }

  public PrologSystem getDatabase() {
    return getProcessContext().getDatabase();
  }

  private boolean hasResumableThread() {
    synchronized (threadMap) {
      for (app.debug.api.DebugThread thread : threadMap.values()) {
        if (thread.isIdle() && thread.canResume())
          return true;
      }
      return false;
    }
  }

  @Override
  public boolean canTerminate() {
    // An empty target counts as idle, so it can be terminated until stopped or animating.
    return !isTerminated() && !isAnimating() && isIdle();
  }

  @Override
  public app.debug.api.DebugThread[] getThreads() {
    synchronized (threadMap) {
      return threadMap.values().toArray(new DebugThread[0]);
    }
  }

  @Override
  public int handleRetry(PrologEngine context, int port) {
    return 1;
  }

  @Override
  public synchronized void toggleAnimation() {
    // animating ^= true flips the flag and tests its new value. Turning it on starts a fresh loop
    // thread and records it, so any older loop quits at its next check; turning it off starts
    // nothing and the running loop exits by itself.
    if (animating ^= true) {
      if (animationTask == null)
        animationTask = () -> runAnimationLoop();
      animationThread = new Thread(animationTask);
      animationThread.start();
    }
  }

  @SuppressLint("Assert")
  @Override
  public synchronized int handleStep(PrologEngine context, int port) {
    synchronized (threadMap) {
      // Port 1 adds a thread for a new engine, port 6 subscribes and stores a new thread, port 7
      // unsubscribes and drops it; other ports do nothing, and 0 is returned every time.
      switch (port) {
        case 1: {
          // A repeated port 1 for a known engine keeps its existing DebugThread and fires no
          // create event.
          if (threadMap.containsKey(context)) {
            return 0;
          }
          fireCreateEvent();
          threadMap.put(context, new DebugThread(this, context));
          break;
        }
        case 6: {
          context.addListener(this);
          // Replaces any DebugThread already stored for the engine; the new thread fires its own
          // create event.
          threadMap.put(context, new DebugThread(this, context));
          break;
        }
        case 7: {
          context.removeListener(this);
          threadMap.remove(context);
          // The last engine leaving ends the target: annotation changes stop being followed and
          // terminate fires.
          if (threadMap.size() == 0) {
            AnnotationManager.getInstance().removeListener(this);
            fireTerminateEvent();
          }
          break;
        }
      }
      return 0;
    }
  }

  /**
   * For each rule in the database, looks up the annotations tied to the rule's name through the
   * symbol index and enables the breakpoint of every enabled one, counting installs and failures.
   * Called from the constructor.
   */
  public void installBreakpoints() {
    AnnotationManager manager = AnnotationManager.getInstance();
    SymbolIndex symbolIndex = SourceResolver.getInstance().getSymbolIndex();
    PrologClause[] clauses = EngineFactory.collectRules(getDatabase());

    for (PrologClause clause : clauses) {
      String key = clause.getName();
      for (Annotation annotation : manager.getAnnotations(symbolIndex.lookup(key))) {
        if (annotation.isEnabled()) {
          installedCount++;
          if (!setBreakpointEnabled(annotation, true))
            failedCount++;
        }
      }
    }
  }

  @Override
  public ProcessContext getProcessContext() {
    // Requires the launch's solver to be a ScriptHost; otherwise the cast throws
    // ClassCastException.
    return ((ScriptHost) launch.getSolver()).getHost();
  }

  @Override
  public boolean canResume() {
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (!isAnimating() && thread.canResume())
          return true;
      }
      return false;
    }
  }

  @Override
  public boolean canSuspend() {
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (!isAnimating() && thread.canSuspend())
          return true;
      }
      return false;
    }
  }

  @Override
  public void onAnnotationRemoved(Annotation annotation) {
    if (annotation.isEnabled())
      setBreakpointEnabled(annotation, false);
  }

  @Override
  public LaunchSpec getLaunch() {
    return launch;
  }

  @Override
  public String getName() {
    String name = launch.getTitle();
    if (isTerminated())
      name = "<terminated> " + name;
    return name;
  }

  @Override
  public boolean isIdle() {
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (!thread.isIdle()) return false;
      }
      return true;
    }
  }

  @Override
  public boolean isAnimating() {
    return animating;
  }

  @Override
  public void suspend() {
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (thread.canSuspend()) thread.suspend();
      }
    }
  }

  @Override
  public void terminate() {
    ProcessContext context = getProcessContext();
    // isTerminated reads this stop flag, so the target reports terminated at once; the terminate
    // event is fired here directly.
    context.setStopRequested(true);
    fireTerminateEvent();
  }

  @Override
  public void onAnnotationUpdated(Annotation annotation) {
    setBreakpointEnabled(annotation, annotation.isEnabled());
  }

  @Override
  public app.debug.api.DebugThread selectThread(app.debug.api.DebugThread current) {
    // Scans in insertion order and returns the first idle, resumable thread after current, or from
    // the start when current is null; current itself is skipped and there is no wrap-around. With
    // threads A, B, C and current B, only C is checked.
    boolean first = (current == null);
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (first && thread.isIdle() && thread.canResume())
          return thread;
        first = first || thread.equals(current);
      }
      return null;
    }
  }

  @Override
  public void resume() {
    synchronized (threadMap) {
      for (DebugThread thread : threadMap.values()) {
        if (thread.canResume()) thread.resume();
      }
    }
  }

  @Override
  public int getInstalledCount() {
    return installedCount;
  }

  @Override
  public boolean isResumable() {
    return !isTerminated() && hasResumableThread();
  }

  @Override
  public int getFailedCount() {
    return failedCount;
  }

  @Override
  public boolean isTerminated() {
    return getProcessContext().isStopRequested();
  }

  @Override
  public void onAnnotationAdded(Annotation annotation) {
    if (annotation.isEnabled())
      setBreakpointEnabled(annotation, true);
  }
}
