/*
 * Splits a goal term into a module name and an inner goal, with "user" as the default module.
 * valid is false when the term is invalid, is not callable, or has a qualifier that is not an
 * atom. describe and isCallable read module and term, so they expect a valid goal.
 */
package app.prolog;

import prolog.PrologFunctor;
import prolog.PrologModule;
import prolog.PrologSystem;
import prolog.PrologTerm;

/**
 * Goal specification of an optionally module-qualified goal call.
 */
public class ModuleGoal {
	private final PrologSystem engine;
	private String module;
	private PrologTerm term;
	private final boolean valid;

	public ModuleGoal(PrologSystem engine, String goal) {
		this(engine, engine.newTerm(goal, 0));
	}
	
	public ModuleGoal(PrologSystem engine, PrologTerm term) {
		this.engine = engine;
		this.valid = term.isValid() && resolve("user", term);
	}

	private boolean resolve(String defaultModule, PrologTerm goal) {
		if(!goal.isCallable()) {
			return false;
		}
		PrologFunctor goalFunctor = goal.getFunctor();
		// A qualified goal recurses into its second argument, so for a:(b:foo(X)) the innermost
		// atom, b, becomes the module and foo(X) the term.
		if(!goalFunctor.matches(":", 2)) {
			module = defaultModule;
			term = goal;
			return true;
		}
		PrologTerm moduleArgument = goal.getArg(1);
		if(!moduleArgument.isAtom()) {
			return false;
		}
		String moduleName = moduleArgument.getFunctor().getName();
		PrologTerm predicateArgument = goal.getArg(2);
		return resolve(moduleName, predicateArgument);
	}

	public String describe() {
		StringBuilder buffer = new StringBuilder();
		// Produces name/arity with a module prefix unless the module is user. Example:
		// lists:append(A,B,C) gives lists:append/3, while foo in user gives foo.
		if(!"user".equals(module)) {
			buffer.append(module);
			buffer.append(":");
		}
		PrologFunctor functor = term.getFunctor();
		buffer.append(functor.getName());
		if(functor.getArity() > 0) {
			buffer.append('/');
			buffer.append(functor.getArity());
		}
		return buffer.toString();
	}

	public boolean isCallable() {
		PrologFunctor functor = term.getFunctor();
		// The control constructs count as callable without a lookup; any other goal needs its
		// module to exist and to define the predicate.
		if(functor.matches("!", 0) ||
				functor.matches(",", 2) ||
				functor.matches(";", 2) ||
				functor.matches("->", 2)) {
			return true;
		}
		PrologModule shared = engine.module(module, 0);
		return shared != null && shared.lookupPredicate(functor) != null;
	}
	
	public boolean isValid() {
		return valid;
	}
}
