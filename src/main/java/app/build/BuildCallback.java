/*
 * Bridges one compile run to a thread waiting for it. onAttached registers this object as a hook
 * on the solver host's Prolog database. After that, openSourceSink collects output names, and
 * diagnostics go to the collector returned by getDiagnosticSink. onFailed or onDetached sets
 * finished under the shared lock and notifies, which wakes a thread blocked in wait on that lock.
 * onDetached also unregisters the hook and folds the collector's closing level into maxLevel.
 */
package app.build;

import android.content.Context;

import java.util.LinkedList;

import app.debug.ui.LaunchCallback;

import app.problems.ProblemCollector;
import app.problems.ProblemCollector.TaskListener;

import org.rennoro.xp.process.ScriptHost;

import org.rennoro.ui.Solver;

import app.diagnostic.DiagnosticSink;

import prolog.PrologSystem;
import prolog.PrologSystem.PrologHook;

public class BuildCallback 
  implements app.debug.ui.LaunchCallback, PrologHook {

  private final ProblemCollector problems =
    new ProblemCollector();

  private final LinkedList<String> files =
    new LinkedList<String>();

  private final Context context;

  private final String tag;

  /**
   * Supplied by the creator; a waiter must test isFinished while holding it before waiting, since
   * each completion notifies only once.
   */
  private final Object lock;

  private boolean finished;

  private boolean failed;

  private int maxLevel;

  public BuildCallback(Context ctx, String file, Object lock) {
    this.context = ctx;
    this.tag = file;
    this.lock = lock;
  }

  @Override
  public void onAttached(Solver solver) {
    var scriptHost = (ScriptHost) solver;
    var host = scriptHost.getHost();
    PrologSystem system = host.getDatabase();
    system.addListener(this);
  }

  @Override
  public int portrayMessage(int level, String message) {
    return 0;
  }

  @Override
  public long openSourceSink(String name, int mode, int options) {
    // Only names reported with mode 1 are recorded as produced files. Other modes are ignored.
    if (mode == 1) {
	    files.add(name);
    }
	  return 0;
  }

  @Override
  public void onFailed(int code) {
    synchronized (lock) {
      this.finished = true;
      this.failed = true;
      lock.notify();
    }
  }

  @Override
  public void onDetached(Solver solver) {
    synchronized (lock) {
      this.finished = true;
      var scriptHost = (ScriptHost) solver;
      var host = scriptHost.getHost();
      PrologSystem system = host.getDatabase();
      system.removeListener(this);
      // The collector's closing level replaces maxLevel only if it is higher; maxLevel starts at
      // 0.
      int level = problems.close();
      if (level > maxLevel)
        maxLevel = level;
      lock.notify();
    }
  }

  public LinkedList<String> getFiles() {
    return files;
  }

  public int getMaxLevel() {
    return maxLevel;
  }

  public boolean isFailed() {
    return failed;
  }

  public boolean isFinished() {
    return finished;
  }

  @Override
  public DiagnosticSink getDiagnosticSink() {
    return problems;
  }

  public void setTaskListener(TaskListener l) {
    problems.setListener(l);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapter(Class<T> type) {
    // Types are matched by exact class, so a subclass never matches. The String result is the file
    // path given to the constructor, and any other type gets null.
    if (type.equals(Context.class))
      return (T) context;
    if (type.equals(String.class))
      return (T) tag;
    return null;
  }
}
