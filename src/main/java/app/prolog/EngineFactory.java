package app.prolog;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennoro.processor.Factory;

import prolog.PrologClause;
import prolog.PrologModule;
import prolog.PrologSystem;

public class EngineFactory {
	/**
	 * Exports of all modules in one array, in module order, with duplicates kept.
	 */
	public static PrologClause[] collectRules(PrologSystem system) {
		ArrayList<PrologClause> rules = new ArrayList<>();
		for(PrologModule module : system.getModules()) {
			rules.addAll(Arrays.asList(module.getSourceFiles()));
		}
		return rules.toArray(new PrologClause[0]);
	}
	
	public static PrologSystem createDefaultEngine() {
		return createEngine(10, 51);
	}
	
	public static PrologSystem createEngine(int initialStacks, int globalStack) {
		PrologSystem system = new Factory().createDatabase();
		// Returns null on any nonzero status from create.
		if(system.create(initialStacks, globalStack) != 0) {
			return null;
		}
		return system;
	}
}
