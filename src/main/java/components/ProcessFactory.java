package components;

import org.rennoro.processor.Factory;

import app.common.CommandLineParser;
import app.config.ProgramConfig;

import prolog.PrologEngine;
import prolog.PrologRunner;
import prolog.PrologSystem;

import runtime.InteractiveContext;
import runtime.ProcessContext;

import settings.AppSettings;

/**
 * Creates the Prolog process of a run configuration, with the configuration's sizes, arguments,
 * working directory and the library directories of the settings.
 */
public class ProcessFactory {
    private static final ProcessFactory INSTANCE = new ProcessFactory();

    public static ProcessFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the process cannot be created. Text and VT100 terminals get an InteractiveContext.
     * The system module is left to the caller, which loads it through the context's file hook.
     */
    public ProcessContext create(ProgramConfig config) {
        PrologRunner runner = new Factory().createProcess();
        if (runner.execute(config.getInitialCapacity(), config.getLoadFactor(), 0, 1) != 0)
            return null;
        String terminal = config.getTerminal();
        ProcessContext context = terminal.equals("Text") || terminal.equals("VT100")
                ? new InteractiveContext(runner) : new ProcessContext(runner);
        PrologEngine engine = runner.getEngine();
        engine.setHeapSize(config.getHeapMinSize(), config.getHeapMaxSize(), config.getHeapGcMargin());
        engine.setStackSize(config.getStackMinSize(), config.getStackMaxSize());
        engine.setTrailSize(config.getTrailMinSize(), config.getTrailMaxSize());
        engine.setProgramArguments(CommandLineParser.parseArguments(config.getProgramArguments()));
        PrologSystem system = runner.getDatabase();
        system.setLoadFactor(config.getLoadFactor());
        if (!config.getWorkingDirectory().isEmpty())
            system.setUserDirectory(config.getWorkingDirectory());
        for (String library : AppSettings.getLibraries())
            system.addLibraryDirectory(library);
        return context;
    }

    /**
     * Keeps no processes of its own: running launches keep theirs.
     */
    public void clear() {
    }
}
