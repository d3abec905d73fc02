/*
 * Describes a compiled program file as a plugin whose key and summary are both the file path, and
 * names Loader as the class that opens it. Loader.attach builds a Prolog system of its own and
 * loads the file named by the descriptor's summary, using the configured load mode. It then hands
 * itself to the callback, and getSystem serves that system to the object view.
 */
package app.archive;

import android.content.Context;

import adapt.Adaptable;

import app.resource.ResourceUtils;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.xp.R;

import prolog.PrologSystem;

import settings.AppSettings;

import solver.PrologSolver;

/**
 * A compiled program file (.ql). Opening it loads it into a Prolog system of its own, which the
 * object browser shows.
 */
public class ArchiveSource implements PluginDescriptor {
    private final String path;

    public ArchiveSource(String path) {
        this.path = path;
    }

    @Override
    public Class<? extends Plugin> getPluginClass() {
        return Loader.class;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public String getKey() {
        return path;
    }

    @Override
    public String getName() {
        return ResourceUtils.resolveDisplayName(path);
    }

    @Override
    public String getSummary() {
        return path;
    }

    /**
     * Loads the file; its solver is the loaded system.
     */
    public static class Loader implements Plugin, PrologSolver {
        private PrologSystem system;

        @Override
        public void attach(Context context, PluginDescriptor descriptor, Adaptable options, Callback callback) {
            // A null system and a nonzero load result both count as failure. stop() destroys any
            // system that was made, so the Loader holds none when error code 1 is reported.
            system = ResourceUtils.createSystem(51);
            if (system == null || system.ensureLoaded(descriptor.getSummary(), AppSettings.prologOptions.loadMode) != 0) {
                stop();
                callback.onError(1);
                return;
            }
            callback.onLoaded(descriptor, this);
        }

        @Override
        public PrologSystem getSystem() {
            return system;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.object_view;
        }

        @Override
        public int getStatusIcon() {
            return 0;
        }

        @Override
        public void stop() {
            if (system != null)
                system.destroy();
            // Clearing the field lets a repeated stop() skip destroy.
            system = null;
        }

        @Override
        public int execute(String... args) {
            return 0;
        }
    }
}
