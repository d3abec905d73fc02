/*
 * Button that restarts the debugged program. A click builds a RerunTask for the target's launch.
 * The task waits in doInBackground until the script host's engine is idle. Then onPostExecute
 * stops and removes the old launch and launches its descriptor again through ProcessRegistry.
 */
package org.rennoro.xp.debug.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import adapt.Adaptable;
import app.debug.api.DebugTarget;

import app.common.TimedTask;
import app.debug.ui.ProcessRegistry;
import app.debug.view.DebugElementView;
import app.prolog.IdleWaiter;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.xp.process.ScriptHost;

/**
 * Re-run program action button
 */
public class RerunAction extends DebugElementView {
    public RerunAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Enabled for a live target, or for a terminated one whose selectThread(null) returns null.
     */
    @Override
    public void refresh() {
        DebugTarget dbg = getDebugTarget();
        setEnabled(dbg != null && (!dbg.isTerminated() || dbg.selectThread(null) == null));
    }

    @Override
    public void onClick(View v) {
        // The launch is captured at click time, so the task works on that launch even if the
        // selection changes meanwhile.
        RerunTask task = new RerunTask(getHostContext(), getDebugTarget().getLaunch());
        task.execute();
    }

    public static class RerunTask extends TimedTask<String> implements Adaptable {
        /**
         * Keeps the host context for relaunching and for getAdapter.
         */
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final LaunchSpec launch;

        protected RerunTask(Context ctx, LaunchSpec launch) {
            super(ctx);
            this.context = ctx;
            this.launch = launch;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);
            // doInBackground always returns 0, so the relaunch runs whenever this result arrives.
            if (res == 0) {
                // The old launch is stopped and removed before its descriptor is launched again,
                // so the new run does not start alongside it.
                ProcessRegistry.getInstance().stopAndRemove(launch);
                ProcessRegistry.getInstance().launchInternal(context, launch.getDescriptor(), true, true, this);
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Treats the launch's solver as a ScriptHost and blocks this background call until its
            // engine is idle.
            IdleWaiter.waitUntilIdle(((ScriptHost) launch.getSolver()).getHost().getEngine());
            return 0;
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            // Exposes only the stored context to launchInternal's Adaptable parameter; other
            // classes get null.
            return (adapter.equals(Context.class)) ? (T) context : null;
        }
    }

}
