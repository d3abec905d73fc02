package ui.host;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;

import app.config.ProgramConfig;
import app.debug.ui.LaunchCallback;
import app.debug.ui.ProcessRegistry;
import app.problems.ProblemCollector;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticHandler;
import app.diagnostic.DiagnosticSink;

import org.rennoro.ui.Solver;

import org.rennoro.xp.source.SimpleTextRange;
import org.rennoro.xp.source.TextChange;
import org.rennoro.xp.source.TextRange;

import ui.span.SemanticHighlighter;

/**
 * Class ScriptPresenter runs analysis of the script text on behalf of the
 * script editor.
 * <p>
 * Text changes are queued by {@link #schedule(TextChange)} and processed one at
 * a time. Events delivered by the engine are passed to the registered event sinks
 * (problem collection and, optionally, semantic highlighting); once the engine is
 * done, all sinks are closed on the host's handler and the next pending change
 * is launched.
 * 
 * @see ProblemCollector
 * @see SemanticHighlighter
 */
public class ScriptPresenter implements LaunchCallback, DiagnosticSink {

	// host view component
	private final ViewHost host;
	// configuration data of the engine
	private final ProgramConfig config;

	// text change currently being processed
	private TextChange currentChange;
	/**
	 * First in, first out: schedule appends one change, and each runNext takes one.
	 */
	private final LinkedList<TextChange> pendingChanges = new LinkedList<>();

	/**
	 * Order matters: report offers each event to the sinks in this order and stops at the first
	 * one that accepts it.
	 */
	private final ArrayList<DiagnosticHandler> handlers = new ArrayList<DiagnosticHandler>();

	// attached activity
	private final Context context;

	// closes all sinks and runs the next pending change
	private final Runnable refreshTask = () -> closeHandlers();

	/**
	 * Creates a new instance.
	 * <br>
	 * @param context the hosting activity
	 * @param host the client view component
	 * @param config the configuration data of the engine
	 */
	public ScriptPresenter(Context context, ViewHost host, ProgramConfig config, boolean hasSemanticHighlighter) {
		super();
		this.context = context;
		this.host = host;
		this.config = config;
		handlers.add(new ProblemCollector());
		if (hasSemanticHighlighter) {
			handlers.add(new SemanticHighlighter(host.getSpannable()));
		}
	}

	/**
	 * Closes all handlers once all events have been processed, then runs the
	 * next pending text change.
	 */
	private void closeHandlers() {
		// show errors and warnings, re-highlight syntax
		for (DiagnosticHandler handler : handlers) {
			// Runs on the host's handler, either after the debounce delay or after the engine
			// detaches. Return values are ignored.
			handler.close();
		}
		runNext();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see LaunchCallback#onAttached(Solver)
	 */
	@Override
	public void onAttached(Solver solver) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see DiagnosticSink#report(Diagnostic)
	 */
	@Override
	public void report(Diagnostic diagnostic) {
		for (DiagnosticHandler handler : handlers) {
			if (handler.handle(diagnostic)) {
				break;
			}
		}
	}

	/*
	 * No failover strategy.
	 */
	@Override
	public void onFailed (int error) {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see LaunchCallback#onDetached(Solver)
	 */
	@Override
	public void onDetached(Solver solver) {
		// done processing events, finish on the host's handler
		host.getHandler().post(refreshTask);
	}

	// ------------------------------------------------------------------------
	// ScriptPresenter API
	// ------------------------------------------------------------------------

	/**
	 * Queues a text change and reschedules processing after the configured
	 * delay less 350 milliseconds.
	 *
	 * @param change the changed text
	 */
	public synchronized void schedule(TextChange change) {
		pendingChanges.add(change);
		// Removing before re-posting debounces, so a burst of changes produces one refresh after
		// the last. A delay of 1000 gives 650 ms; 350 or less posts with no delay.
		host.getHandler().removeCallbacks(refreshTask);
		int delay = config.getContextArity();
		host.getHandler().postDelayed(refreshTask,
			delay > 350? delay - 350 : 0L);
	}

	/**
	 * Pulls next pending text change and requests the engine to run it.
	 */
	public synchronized void runNext() {
		if (!pendingChanges.isEmpty()) {
			currentChange = pendingChanges.removeFirst();
			// Only one change is launched per call. The rest wait until onDetached posts the
			// refresh task again.
			ProcessRegistry.getInstance().launchWith(context, config, this);
		}
	}

	// ------------------------------------------------------------------------
	// adapt.Adaptable API
	// ------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see adapt.Adaptable#getAdapter(java.lang.Class)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> iface) {
		if (iface.equals(Context.class)) {
			return (T) context;
		} else if (iface.equals(TextRange.class)) {
			// Valid only after runNext has set currentChange; before that, currentChange is null.
			return (T) new SimpleTextRange(currentChange.start(), currentChange.end());
		}
		return host.getAdapter(iface);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see LaunchCallback#getDiagnosticSink()
	 */
	@Override
	public DiagnosticSink getDiagnosticSink() {
		return this;
	}
}
