package components;

import app.prolog.EngineFactory;

import prolog.PrologSystem;

/**
 * Hands out Prolog systems: throw-away ones that the caller destroys, and one shared system used
 * for parsing and tokenizing, created on first use.
 */
public class AppComponents {
    private static final AppComponents INSTANCE = new AppComponents();

    private PrologSystem system;

    public static AppComponents getInstance() {
        return INSTANCE;
    }

    /**
     * A new system with the default configuration, or null when it cannot be created.
     */
    public static PrologSystem createSystem() {
        return EngineFactory.createDefaultSystem();
    }

    /**
     * A new system with the given Database.create configuration, or null.
     */
    public static PrologSystem createSystem(int config) {
        return EngineFactory.createSystem(10, config);
    }

    public synchronized PrologSystem getSystem() {
        if (system == null) {
            system = createSystem();
        }
        return system;
    }

    public synchronized void clear() {
        if (system != null) {
            system.destroy();
            system = null;
        }
    }
}
