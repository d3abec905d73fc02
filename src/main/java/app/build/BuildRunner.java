package app.build;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.common.MessageUtils;
import app.common.PathUtils;
import app.common.ProgressDialogFragment;
import app.common.ProgressDialogFragment.CancelListener;
import app.common.TaskProgress;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import app.problems.ProblemCollector.TaskEntry;
import app.problems.ProblemCollector.TaskListener;

import org.rennoro.xp.R;

/**
 * Runs a build on a worker thread. Each compile is started on the handler's thread while the
 * worker blocks on the shared lock until that compile's callback signals.
 */
public class BuildRunner 
  implements TaskListener, CancelListener {

  private final Object lock = new Object();

  /**
   * The no-argument Handler binds to the creating thread's looper, so the runner must be created
   * on a thread that has one. Every posted task runs there.
   */
  private final Handler handler = new Handler();

  private final Context context;

  private final ResultCallback callback;

  private final List<File> files;

  private final TaskProgress taskProgress =
    new TaskProgress("Build");

  private volatile boolean cancelled;

  private ProgressDialogFragment dialog;

  private int maxLevel;

  /**
   * The tag used to identify the progress dialog.
   */
  
  private static final String dialogTag = "f"; 

  public static void dispatch(Context context, 
      int task, String dir, ResultCallback callback) {
    // Task 0 is a full build, 2 is incremental and 3 only removes outputs. Any other value does
    // nothing.
    if (task == 0) {
      runFullBuild(context, dir, callback);
    }
    else if (task == 2) {
      runIncremental(context, dir, callback);
    }
    else if (task == 3) {
      removeStaleOutputs(dir);
    }
  }

  /**
   * Compiles the specified file with each
   * matching build configuration.
   */
  private void compileFile(String path) {
    var manager = ConfigTable.getInstance();
    String extension = PathUtils.getExtension(path);
    var configs = manager.findCached("build", extension);
    // Stops before the next configuration once the build is cancelled or an earlier compile has
    // failed.
    for (int i = 0; i < configs.length && !cancelled; i++) {
      var config = configs[i];
      var cb = new BuildCallback(context, path, lock);
      cb.setTaskListener(this);
      handler.post(() -> {
        startCompile(config, cb);
      });

      synchronized(lock) {
        // Checking finished under the lock prevents waiting forever when the callback signalled
        // before this thread took the monitor.
        if (!cb.isFinished()) {
          // Releases the monitor 
          // and waits until the 
          // callback signals.
          try {
            lock.wait(); 
          }
          catch (InterruptedException ie) { }
        }
      }

      Map<String, String> ranks = ConfigTable.getInstance().getTags();
      List<String> outputs = cb.getFiles();
      Iterator<String> outputIterator = outputs.iterator();
      while (outputIterator.hasNext()) {
        String output = outputIterator.next();
        String outputExtension = PathUtils.getFileExtension(output);
        // Files with the ql extension are never queued again.
        if (outputExtension.equals("ql"))
          continue;
        File f = new File(output);
        // Only existing files with a ranked extension are queued. Each is inserted by rank so the
        // queue stays ordered.
        if (f.exists() && ranks.containsKey(outputExtension)) {
          int index = findInsertIndex(ranks, outputExtension, files);
          files.add(index, f);
        }
      }
      if (cb.getMaxLevel() > maxLevel) {
        maxLevel = cb.getMaxLevel();
      }
      // A failed compile cancels the rest of the build, and no result is then reported.
      cancelled |= cb.isFailed();
    }
  }

  private static void removeStaleOutputs(String dir) {
    var sources = SourceFiles.listSourceFiles(dir);
    // filterLatestVersions empties the list it gets, so it works on a copy.
    var latest = SourceFiles.filterLatestVersions(new ArrayList<>(sources));
    var latestSet = new HashSet<File>(latest);
    Iterator<File> iterator = sources.iterator();
    while (iterator.hasNext()) {
      File f = iterator.next();
      if (!(latestSet.contains(f))) {
        deleteQuietly(f);
      }
    }
    // Deletes the ql output next to each latest source so that the next build regenerates it.
    Iterator<File> latestIterator = latest.iterator();
    while (latestIterator.hasNext()) {
      File f = latestIterator.next();
      String path = f.getAbsolutePath();
      String qlPath = PathUtils.replaceExtension(
        path, "ql");
      File qlFile = new File(qlPath);
      deleteQuietly(qlFile);
    }
  }

  @SuppressLint("Assert")
  private static void deleteQuietly(File file) {
    // Failures are ignored: a false return or a SecurityException leaves the file in place.
    if (file.exists()) {
      try {
        file.delete();
      }
      catch (SecurityException se) { }
    }
  }

  /**
   * Starts compiling with the specified configuration.
   */
  private void startCompile(ProgramConfig cfg, 
      BuildCallback cb) {
    ProcessRegistry.getInstance().launchWith(
      context, cfg, cb);
  }

  /**
   * Processes the remaining source files 
   * of building this project.
   */
  private void processQueue() {
    int doneCount = 0;
    // The total is recomputed on every pass because compileFile may add files to the queue. For
    // example, with 2 files done and 3 left the total is 5, and the third file reports 3*100/5 =
    // 60.
    while (!cancelled && files.size() > 0) {
      int remaining = files.size();

      int total = doneCount + remaining;
      String path = files.remove(0).getAbsolutePath();
      taskProgress.setMessage(path);
      doneCount++;
      int progress = 
        (doneCount * 100) / total;
      taskProgress.setProgress(progress);
      scheduleRefresh();

      compileFile(path);
    }
    // Finishing is always posted, even when the build was cancelled, so the dialog is always
    // dismissed.
    handler.post(finishTask);
  }

  /**
   * Calculates the insertion index for 
   * the specified extension: before the 
   * first file whose rank is lower than 
   * or equal to the extension's rank.
   * @param ranks the ranks by extension
   * @param ext the extension to rank
   * @param queue the list of files sorted by
   * rankings
   */
  private static int findInsertIndex(
    final Map<String, String> ranks, String ext, List<File> queue) {
    // Ranks are compared as numbers, and the list is kept in descending rank order. Both ext and
    // the extension of every listed file must have a rank, or parseInt throws. Example: with
    // ranks 10, 9, 8 and a new file of rank 9, the index is 1, ahead of the existing 9.
    int i = 0;
    int rank = Integer.parseInt(ranks.get(ext));
    for (File f : queue) {
      int diff = Integer.compare(rank, Integer.parseInt(ranks.get(
        PathUtils.getFileExtension(
          f.getAbsolutePath()))));
      if (diff >= 0)
        break;
      i++;
    }
    return i;
  }

  @Override
  public void onTaskChanged(TaskEntry entry) {
    taskProgress.setTitle(entry.getTask());
    taskProgress.setMessage(entry.getFile());
    scheduleRefresh();
  }

  private void notifyFinished() {
    // The screen may have been left during the build, after its state was saved.
    dialog.dismissAllowingStateLoss();
    // A cancelled or failed build reports no result.
    if (!cancelled) {
      callback.onResult(maxLevel);
    }
  }

  /**
   * Refreshes the progress.
   */
  private void refreshProgress() {
    dialog.updateProgress(taskProgress);
  }

  private void scheduleRefresh() {
    // Removing the pending refresh first leaves at most one queued, so bursts of updates collapse
    // into a single refresh.
    handler.removeCallbacks(refreshTask);
    handler.post(refreshTask);
  }

  private final Runnable refreshTask = 
    () -> refreshProgress();

  private final Runnable finishTask = 
    () -> notifyFinished();

  @Override
  public void onCancel() {
    // The worker checks this between files and between configurations. A running compile continues
    // to completion.
    cancelled = true;
  }

  /**
   * Creates a runner for the specified files.
   * @param ctx the activity context
   */
  public BuildRunner(Context ctx,
      List<File> files, ResultCallback callback) {
    this.context = ctx;
    this.files = files;
    this.callback = callback;
  }

  public void startWorker() {
    new Thread(() -> processQueue()).start();
  }

  /**
   * Shows a progress dialog which shows
   * the current progress.
   */
  public void showProgressDialog() {
    // dialog must be set before the worker posts a refresh or the finish task. The context must be an
    // AppCompatActivity.
    dialog = new ProgressDialogFragment(this);
    
    // Show the fragment dialog
    AppCompatActivity activity = 
      (AppCompatActivity) context;
    FragmentManager manager = 
      activity.getSupportFragmentManager();
    dialog.show(manager, dialogTag);
  }

  private static void runFullBuild(Context context,
      String dir, ResultCallback callback) {
    // Deleting the outputs first makes every latest source compile again.
    removeStaleOutputs(dir);
    var files = 
      SourceFiles.listBuildOrder(dir);
    if (files.isEmpty())
      MessageUtils.showMessage(context, R.string.no_source_files);
    runOrFinish(context, files, callback);
  }

  private static void runIncremental(Context context, 
      String dir, ResultCallback callback) {
    var files = 
      SourceFiles.listBuildOrder(dir);
    // Drops sources whose ql output is at least as new, except those with unsaved edits in an editor.
    SourceFiles.removeUpToDate(files);
    runOrFinish(context, files, callback);
  }

  private static void runOrFinish(Context context,
      List<File> files, ResultCallback callback) {
    // When there is nothing to build, level 0 is reported at once, with no dialog and no worker
    // thread.
    if (files.isEmpty()) {
      callback.onResult(0);
    } else {
      var runner =	new BuildRunner(context, files, callback);
      runner.showProgressDialog();
      runner.startWorker(); 
    }
  }

  public interface ResultCallback {

    public void onResult(int maxLevel);
  }
}
