/*
 * Creates Prolog systems through the processor Factory, returning null when create reports a
 * nonzero status, and gathers the source-file clauses of every module into one array.
 */
package app.prolog;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennoro.processor.Factory;

import prolog.PrologClause;
import prolog.PrologModule;
import prolog.PrologSystem;

public class EngineFactory {
	public static PrologClause[] collectRules(PrologSystem system) {
		ArrayList<PrologClause> rules = new ArrayList<>();
		for(PrologModule module : system.getModules()) {
			rules.addAll(Arrays.asList(module.getSourceFiles()));
		}
		return rules.toArray(new PrologClause[0]);
	}
	
	public static PrologSystem createDefaultSystem() {
		return createSystem(10, 51);
	}
	
	public static PrologSystem createSystem(int pow2Cells, int config) {
		PrologSystem system = new Factory().createDatabase();
		if(system.create(pow2Cells, config) != 0) {
			return null;
		}
		return system;
	}
}
