/*
 * Holds the process-wide list of launched processes, the configurations to offer, and a set of
 * descriptor summaries reserved while a launch is in progress. launchInternal and launchWith
 * create the descriptor's plugin; once it loads, they register a RunSlot. register, focus and
 * stopAndRemove post listener notifications through a Handler, so listeners are called later on
 * that handler's thread. The processes list is guarded by synchronizing on it and names by
 * synchronizing on names, while configs and listeners are used without a lock. Lookups share
 * findMatching, where a predicate stops the walk by returning true.
 */
package app.debug.ui;

import runtime.ProcessContext;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.archive.ArchiveSource;
import app.common.ListenerList;
import app.common.MessageUtils;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.core.EventHub;
import adapt.Adaptable;
import app.debug.model.DebugTarget;
import app.debug.thread.DebugState;
import app.resource.LifecycleAdapter;
import app.resource.ResourceUtils;
import settings.AppSettings;
import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.ui.Solver;
import org.rennoro.xp.R;
import org.rennoro.xp.process.ScriptHost;
import org.rennoro.xp.source.FileSource;
import prolog.PrologEngine;
import prolog.PrologModule;
import prolog.PrologSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of running processes, the configurations to start and the
 * listeners interested in process changes.
 */
public class ProcessRegistry extends LifecycleAdapter implements Adaptable {
    /**
     * Created when the class loads, so the Handler below binds to the looper of that thread.
     */
    private static final ProcessRegistry INSTANCE = new ProcessRegistry();
    private final ArrayList<LaunchSpec> processes = new ArrayList<>();
    private final ArrayList<PluginDescriptor> configs = new ArrayList<>();
    /**
     * Summaries of descriptors whose launch is under way; while a summary is in this set,
     * launchInternal refuses a second launch of it until onLoaded or onError releases it.
     */
    private final Set<String> names = new HashSet<>();
    private final ListenerList<ProcessListener> listeners = new ListenerList<>();
    /**
     * A Handler made without a looper argument uses the current thread's looper; every
     * notification runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Returns false when the name is already reserved, which launchInternal treats as a launch to
     * drop.
     */
    private boolean reserveName(String name) {
        synchronized (names) {
            return names.add(name);
        }
    }

    public static ProcessRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Compares the descriptor's summary, the same string that launchInternal reserves and searches
     * for.
     */
    private static boolean matchesId(String search, LaunchSpec proc) {
        PluginDescriptor ref = proc.getDescriptor();
        return ref.getSummary().equals(search);
    }

    private static boolean matchesName(String search, LaunchSpec proc) {
        PluginDescriptor ref = proc.getDescriptor();
        return ref.getName().equals(search);
    }

    /**
     * Always returns false, so findMatching visits every process and the list gathers the debug
     * targets of all running ones.
     */
    private static boolean collectDebugTargetsInto(final ArrayList<DebugTarget> list, LaunchSpec proc) {
        if (proc.isRunning()) {
            for (Object obj : proc.getArguments()) {
                if (obj instanceof DebugTarget) {
                    list.add((DebugTarget) obj);
                }
            }
        }
        return false;
    }

    /**
     * Always returns false, so every process that passes the class filter ends up in the list.
     */
    private static boolean addToList(final ArrayList<LaunchSpec> list, LaunchSpec proc) {
        list.add(proc);
        return false;
    }

    /**
     * True only for a running process with at least one animating DebugTarget argument; a process
     * that isn't running is never inspected.
     */
    private static boolean hasAnimatingChild(LaunchSpec proc) {
        if (proc.isRunning()) {
            for (Object obj : proc.getArguments()) {
                if (obj instanceof DebugTarget) {
                    DebugTarget dbg = (DebugTarget) obj;
                    if (dbg.isAnimating()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for a running process with any DebugTarget argument.
     */
    private static boolean hasDebugTargetChild(LaunchSpec proc) {
        if (proc.isRunning()) {
            for (Object obj : proc.getArguments()) {
                if (obj instanceof DebugTarget) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showMessage(Context context, String message) {
        MessageUtils.showText(context, message);
    }

    /**
     * The context must be an Activity because of this cast; posting to its UI thread lets
     * reportUnexpectedResult be called from any thread.
     */
    private void showOnUiThread(final Context context, final String message) {
        Activity a = (Activity) context;
        a.runOnUiThread(() -> showMessage(context, message));
    }

    /**
     * The name fills the placeholder of the unexpected_result format.
     */
    final void reportUnexpectedResult(Context context, String name) {
        String fmt = context.getString(R.string.unexpected_result);
        String msg = String.format(fmt, name);
        showOnUiThread(context, msg);
    }

    /**
     * Resources that ResourceUtils.isQl accepts become an ArchiveSource; every other path becomes
     * a FileSource.
     */
    public static PluginDescriptor createConfig(String resource) {
        if (ResourceUtils.isQl(resource)) {
            return new ArchiveSource(resource);
        }
        return new FileSource(resource);
    }

    private void releaseName(String name) {
        synchronized (names) {
            names.remove(name);
        }
    }

    /**
     * Walks backwards because stopAndRemove deletes from processes inside the loop; a forward
     * index would skip the element after each removal. stopAndRemove takes the same monitor again,
     * which Java allows for the holding thread. Only processes whose solver is a ScriptHost with
     * an idle context are stopped.
     */
    private void stopIdleProcesses() {
        synchronized (processes) {
            for (int i = processes.size() - 1; i >= 0; --i) {
                LaunchSpec proc = processes.get(i);
                Solver s = proc.getSolver();
                if (s instanceof ScriptHost) {
                    ScriptHost sh = (ScriptHost) s;
                    ProcessContext processContext = sh.getHost();
                    if (processContext.isIdle()) {
                        stopAndRemove(proc);
                    }
                }
            }
        }
    }

    /**
     * Asks the listeners to activate the given process.
     *
     * @param proc process ref
     */
    public void focus(LaunchSpec proc) {
        notifyListeners(proc, 2);
    }

    /**
     * Matches by descriptor name, not summary, and focuses only the first match in list order.
     */
    public boolean focusByName(String name) {
        synchronized (processes) {
            for (LaunchSpec proc : processes) {
                if (proc.getDescriptor().getName().equals(name)) {
                    focus(proc);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The process is added under the lock, but listeners hear of it only once the handler runs the
     * posted notification.
     */
    public void register(LaunchSpec process) {
        synchronized (processes) {
            processes.add(process);
        }
        notifyListeners(process, 0);
    }

    public void addListener(ProcessListener listener) {
        listeners.add(listener);
    }

    /**
     * Appended with no duplicate check and no lock.
     */
    public void addConfig(PluginDescriptor config) {
        configs.add(config);
    }

    public LaunchSpec findById(Class<?> pc, final String search) {
        return findMatching(pc, proc -> matchesId(search, proc));
    }

    public LaunchSpec findByName(Class<?> pc, final String search) {
        return findMatching(pc, proc -> matchesName(search, proc));
    }

    /**
     * Posts a change to all listeners: 0 added, 1 removed, 2 activated.
     *
     * @param proc process ref
     * @param kind kind of change
     */
    public synchronized void notifyListeners(final LaunchSpec proc, final int kind) {
        // Each call posts its own Runnable, so listeners get changes in posting order and after
        // the caller has returned; a kind other than 0, 1 or 2 posts a Runnable that calls
        // nothing.
        handler.post(new Runnable() {
            @Override
            public synchronized void run() {
                // The listener list is read when the Runnable runs, not when it was posted, so a
                // listener added in between also hears this change.
                for (ProcessListener listener : ProcessRegistry.this.listeners) {
                    if (kind == 0) {
                        listener.onAdded(proc);
                    } else if (kind == 1) {
                        listener.onRemoved(proc);
                    } else if (kind == 2) {
                        listener.onActivated(proc);
                    }
                }
            }
        });
    }

    /**
     * Walks all processes.
     *
     * @param pc   class filter, the descriptor's class must be exactly this class;
     *             null matches all.
     * @param pred predicate (non null) to call
     * @return the first process for which pred returned true, or null.
     */
    public LaunchSpec findMatching(Class<?> pc, Predicate pred) {
        // The class test is exact identity, so a subclass of pc doesn't match. pred runs while the
        // processes lock is held, so it must not wait on a thread that needs that lock.
        synchronized (processes) {
            for (LaunchSpec proc : processes) {
                if (pc != null) {
                    Class<? extends PluginDescriptor> cl = proc.getDescriptor().getClass();
                    if (cl != pc) continue;
                }
                if (pred.test(proc)) {
                    return proc;
                }
            }
            return null;
        }
    }

    public LaunchSpec findFirst(Predicate pred) {
        return findMatching(null, pred);
    }

    /**
     * Returns an empty array when no running process has a DebugTarget argument.
     */
    public DebugTarget[] getDebugTargets() {
        final ArrayList<DebugTarget> list = new ArrayList<>();
        findFirst(proc -> collectDebugTargetsInto(list, proc));
        return list.toArray(new DebugTarget[0]);
    }

    /**
     * Out-of-range indexes, negative ones included, give null rather than throwing.
     */
    public LaunchSpec getProcessAt(int i) {
        synchronized (processes) {
            if (i >= 0 && i < processes.size()) {
                return processes.get(i);
            }
            return null;
        }
    }


    public int size() {
        synchronized (processes) {
            return processes.size();
        }
    }

    /**
     * Walks all processes.
     *
     * @param pc class filter, the descriptor's class must be exactly this class;
     *           null matches all.
     * @return the found processes.
     */
    public LaunchSpec[] findAllOfClass(Class<?> pc) {
        final ArrayList<LaunchSpec> list = new ArrayList<>();
        findMatching(pc, proc -> addToList(list, proc));
        return list.toArray(new LaunchSpec[0]);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in the registry.
     */
    public List<PluginDescriptor> getConfigs() {
        return configs;
    }

    public int countRunning() {
        int count = 0;
        synchronized (processes) {
            for (LaunchSpec p : processes) {
                Solver solver = p.getSolver();
                // Counts processes whose solver reports a nonzero layout resource.
                if (solver.getLayoutResource() != 0) {
                    ++count;
                }
            }
        }
        return count;
    }

    public boolean isAnimating() {
        return findFirst(proc -> hasAnimatingChild(proc)) != null;
    }

    @Override
    public void onStop() {
        // All listeners are dropped on stop; onResume doesn't restore them, so each must add
        // itself again.
        listeners.clear();
    }

    public boolean hasDebugTarget() {
        return findFirst(proc -> hasDebugTargetChild(proc)) != null;
    }

    @Override
    public void onResume() {
        // Adds every config with autostart above zero; if the list is still empty after that, a
        // welcome entry is added, so configs holds at least one entry after each resume.
        ProgramConfig[] list = ConfigTable.findWhere("autostart > 0");
        for (ProgramConfig cfg : list) {
            addConfig(cfg);
        }
        if (configs.size() == 0) {
            addConfig(ConfigTable.createWelcomeEntry());
        }
    }

    /**
     * Launches a path with the registry itself as callback, with remember passed through and
     * unique off, so no instance id or debug setup happens.
     */
    public void launch(final Context context, String path, final boolean remember) {
        final PluginDescriptor desc = ProcessRegistry.createConfig(path);
        this.launchDefault(context, desc, remember);
    }

    public void launchWith(final Context context, final PluginDescriptor descriptor, final LaunchCallback callback) {
        Class<? extends Plugin> pluginClass = descriptor.getPluginClass();
        try {
            final Plugin plugin = pluginClass.newInstance();
            // No name reservation or running check happens here; any exception while creating or
            // attaching the plugin is reported to the callback as a failure.
            plugin.attach(context, descriptor, callback, new LaunchListener(this, callback, context));
        } catch (Exception e) {
            // -1 marks a failure before the plugin could report a code of its own.
            callback.onFailed(-1);
        }
    }

    public void launchDefault(Context context, PluginDescriptor descriptor, boolean remember) {
        // remember decides whether the config is added to the recent list.
        launchInternal(context, descriptor, false, remember, this);
    }

    /**
     * Before launching, a ProgramConfig may first stop idle processes and, when unique, gets an
     * instance id. A FileSource or ArchiveSource already running under the same summary is focused
     * instead of launched again. After that the summary is reserved; if it is already reserved,
     * the call returns silently with no callback.
     */
    public void launchInternal(final Context context, final PluginDescriptor descriptor, final boolean unique, final boolean remember, Adaptable callback) {
        if (descriptor instanceof ProgramConfig) {
            if (AppSettings.options.stopPrevious) this.stopIdleProcesses();
            if (unique) {
                // The instance id is the current time in milliseconds written in decimal, e.g.
                // 1500 ms gives "1500".
                String instanceId = Long.toString(new Date().getTime());
                ((ProgramConfig) descriptor).setInstanceId(instanceId);
            }
        } else if (descriptor instanceof FileSource) {
            // findById needs the exact class FileSource, so a running ArchiveSource with the same
            // summary isn't found here, and the reverse holds for the next branch.
            LaunchSpec running = this.findById(FileSource.class, descriptor.getSummary());
            if (running != null) {
                this.focus(running);
                return;
            }
        } else if (descriptor instanceof ArchiveSource) {
            LaunchSpec running = this.findById(ArchiveSource.class, descriptor.getSummary());
            if (running != null) {
                this.focus(running);
                return;
            }
        }
        // The same summary string is used to reserve, to search for running processes and to
        // release.
        if (!this.reserveName(descriptor.getSummary())) {
            return;
        }
        Class<? extends Plugin> pluginClass = descriptor.getPluginClass();
        try {
            final Plugin plugin = pluginClass.newInstance();
            plugin.attach(context, descriptor, callback, new Plugin.Callback() {

                @Override
                public void onLoaded(PluginDescriptor config, Solver solver) {
                    // The reservation is released only after register, so from reservation until
                    // this point another launch of the same summary is refused.
                    RunSlot spec = new RunSlot(config, solver);
                    ProcessRegistry.this.register(spec);
                    ProcessRegistry.this.releaseName(config.getSummary());
                    // A unique launch takes the debug path: a DebugTarget becomes the slot's
                    // child, which also makes the slot count as running.
                    if (unique) {
                        final DebugTarget target = new DebugTarget(spec);
                        spec.addChild(target);
                        ScriptHost host = (ScriptHost) solver;
                        ProcessContext processContext = host.getHost();
                        PrologSystem database = processContext.getDatabase();
                        // Debugging is first switched off for every module, then switched on only
                        // for the configured modules that exist; a name for which module returns
                        // null is skipped.
                        for (PrologModule mod : database.getModules()) {
                            mod.setDebugging(false);
                        }
                        if (AppSettings.options.debugSelectedModules) {
                            final String[] names = AppSettings.getDebugModules();
                            for (String s : names) {
                                PrologModule mod = database.module(s, 0);
                                if (mod != null) mod.setDebugging(true);
                            }
                        }
                        PrologEngine engine = processContext.getEngine();
                        engine.setLeash(AppSettings.options.leash);
                        DebugState.getInstance().refresh();
                        int installed = target.getInstalledCount();
                        int dangling = target.getFailedCount();
                        // Signal 6 is set when every installed breakpoint failed, and also when
                        // none were installed, since 0 equals 0.
                        if (installed == dangling) {
                            engine.setSignal(6);
                        }
                        // The dangling message appears only when at least one breakpoint failed.
                        if (dangling > 0) {
                            MessageUtils.showCountMessage(context, R.string.breakpoints_dangling, dangling, R.string.breakpoint_plural, R.string.breakpoint_singular);
                        }
                    }
                    // The key runs, and the config is added to recents when remember is set, only
                    // after all debug setup is done.
                    solver.execute(config.getKey());
                    if (remember) {
                        AppSettings app = AppSettings.getInstance();
                        app.addRecent(config);
                    }
                }

                @Override
                public void onError(int code) {
                    // A plugin error releases the reservation, so the same summary can be launched
                    // again.
                    ProcessRegistry.this.releaseName(descriptor.getSummary());
                }
            });
        } catch (Exception e) {
            // A failure to create or attach the plugin also releases the reservation; without
            // that, the summary would stay blocked.
            this.releaseName(descriptor.getSummary());
        }
    }

    @Override
    public <T> T getAdapter(Class<T> cl) {
        // Adapts to nothing: every class gives null.
        return null;
    }

    /**
     * Stop a process immediately and remove it.
     * Each of its arguments is posted to the {@link EventHub}.
     *
     * @param proc process ref
     */
    public void stopAndRemove(LaunchSpec proc) {
        // stop is called before the process leaves the list, and removal listeners are notified
        // after it leaves. stopProcess and stopIdleProcesses call this while already holding the
        // processes lock.
        Solver solver = proc.getSolver();
        solver.stop();
        synchronized (processes) {
            processes.remove(proc);
        }
        notifyListeners(proc, 1);
        for (Object obj : proc.getArguments()) {
            EventHub.postSimple(obj);
        }
    }

    public void removeListener(ProcessListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stop the process that runs the given solver.
     *
     * @param solver process to stop
     */
    public void stopProcess(Solver solver) {
        // Stops only the first process whose solver is the same object. The break ends the loop
        // right after the removal, so the for-each iterator never advances over the changed list.
        synchronized (processes) {
            for (LaunchSpec proc : processes) {
                if (proc.getSolver() == solver) {
                    this.stopAndRemove(proc);
                    break;
                }
            }
        }
    }

    /**
     * Test applied to the running processes while walking them.
     */
    public interface Predicate {
        boolean test(LaunchSpec proc);
    }
}
