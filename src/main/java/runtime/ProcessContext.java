package runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticParser;
import app.diagnostic.FileNameEntry;
import app.problems.Problem;
import app.problems.ProblemStore;
import app.resource.ResourceProvider;

import prolog.PrologConstants;

import prolog.PrologEngine;
import prolog.PrologObject;
import prolog.PrologRunner;
import prolog.PrologSystem;
import prolog.PrologTerm;

/**
 * One Prolog process: a PrologRunner's database and main engine. It is the only place that starts
 * goals. File opens go through ResourceProvider. The messages printed while loading become the
 * "load" problems of their files, and their highest severity is kept as the problem level.
 */
public class ProcessContext implements PrologEngine.EngineListener, PrologSystem.PrologHook {
    private final PrologRunner runner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running, stopRequested, detached;
    private boolean destroyed;
    private final List<Runnable> whenClosed = new ArrayList<>();
    private volatile int problemLevel;
    private final HashMap<String, List<Problem>> problems = new HashMap<>();
    private String lastOpened;

    public ProcessContext(PrologRunner runner) {
        this.runner = runner;
        runner.getEngine().addListener(this);
        runner.getDatabase().addListener(this);
    }

    public PrologSystem getDatabase() {
        return runner.getDatabase();
    }

    public PrologEngine getEngine() {
        return runner.getEngine();
    }

    public boolean isIdle() {
        return detached || getEngine().isIdle();
    }

    /**
     * Starts the goal and returns at once: 0 when it started, else the engine's error code.
     */
    public int runGoal(String goal) {
        if (detached)
            return 2310;
        running = true;
        int status = getEngine().query(goal);
        if (status != 0)
            running = false;
        return status;
    }

    /**
     * Lets a goal that waits for input read what was written to it.
     */
    public void resume() {
        if (!detached && getEngine().isPending())
            getEngine().resume();
    }

    /**
     * Ends the process: a running goal is aborted when abort is set, then the process is
     * destroyed once its engine is idle.
     */
    public void stop(boolean abort) {
        close(abort, null);
    }

    public void close(Runnable done) {
        close(true, done);
    }

    private synchronized void close(boolean abort, Runnable done) {
        stopRequested = true;
        if (done != null)
            whenClosed.add(done);
        if (destroyed)
            destroy();
        if (detached)
            return;
        detached = true;
        PrologEngine engine = getEngine();
        if (engine.isIdle()) {
            destroy();
            return;
        }
        new Thread(() -> {
            if (abort)
                engine.suspend(1);
            synchronized (this) {
                while (!engine.isIdle()) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                destroy();
            }
        }).start();
    }

    /**
     * Destroys the process once, then calls back everyone who asked to close it.
     */
    private synchronized void destroy() {
        if (!destroyed) {
            destroyed = true;
            running = false;
            runner.destroy();
        }
        for (Runnable done : whenClosed)
            handler.post(done);
        whenClosed.clear();
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * A request to stop ends the process.
     */
    public void setStopRequested(boolean stop) {
        if (stop)
            stop(true);
        stopRequested = stop;
    }

    /**
     * Closed or destroyed: the engine must not be asked anything.
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * The goal has ended, and does not wait for input or sit at a break.
     */
    public boolean isFinished() {
        return detached || !running;
    }

    public boolean canCloseQuietly() {
        return isFinished() || getEngine().isPending();
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    /**
     * The answer of a goal that succeeded with bindings, else null.
     */
    public String getBindings() {
        if (detached || getEngine().getResult() != 0)
            return null;
        PrologTerm answer = getEngine().result();
        return answer.isValid() && answer.length() > 0 ? answer.getText() : null;
    }

    public String getBrief() {
        return detached ? null : getEngine().getBrief();
    }

    public int getProblemLevel() {
        return problemLevel;
    }

    @Override
    public int handleStep(PrologEngine engine, int event) {
        if (event == 0 && engine == runner.getEngine()) {
            int result = engine.getResult();
            running = result == 4 || result == 5;
        }
        return 0;
    }

    @Override
    public int handleRetry(PrologEngine engine, int event) {
        return 1;
    }

    /**
     * A file opened for reading starts with no load problems.
     */
    @Override
    public long openSourceSink(String fileName, int mode, int options) {
        PrologObject stream = ResourceProvider.getInstance().open(getDatabase(), fileName, mode, options);
        if (stream != null && mode == 0) {
            lastOpened = fileName;
            fileProblems(fileName, new ArrayList<>());
        }
        return stream != null ? stream.getHandle() : 0;
    }

    /**
     * The message becomes a load problem of the file it names, else of the file opened last. The
     * engine still prints it.
     */
    @Override
    public int portrayMessage(int severity, String message) {
        problemLevel = Math.max(problemLevel, severity);
        Diagnostic diagnostic = DiagnosticParser.getInstance().parse(getDatabase(),
                String.format("message(%s, [%s])", PrologConstants.messageLevelNames[severity], message));
        FileNameEntry file = (FileNameEntry) diagnostic.getAttribute("file_name/1");
        String location = file != null ? file.getValue() : lastOpened;
        if (location != null) {
            List<Problem> list = problems.containsKey(location) ? problems.get(location) : new ArrayList<>();
            list.add(new Problem(location, "load", diagnostic));
            fileProblems(location, list);
        }
        return 0;
    }

    private void fileProblems(String location, List<Problem> list) {
        problems.put(location, list);
        // The store changes the list it gets.
        ProblemStore.getInstance().updateProblems(location, "load", new ArrayList<>(list));
    }
}
