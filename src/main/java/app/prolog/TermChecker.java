/*
 * Returns a message explaining why a text is not an acceptable term, goal or source, or null when
 * it is. Each get method builds a default system, runs the matching find method on it and destroys
 * it afterwards; the find methods use a system owned by the caller.
 */
package app.prolog;

import prolog.PrologObject;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class TermChecker {
	public static String getTermError(String term) {
		PrologSystem engine = EngineFactory.createDefaultSystem();
		String errorString = findTermError(engine, term);
		engine.destroy();
		return errorString;
	}
	
	public static String findTermError(PrologSystem engine, String term) {
		PrologTerm prologTerm = engine.newTerm(term);
		int errorCode;
		if(!prologTerm.isValid()) {
			errorCode = prologTerm.getError();
		} else {
			// A valid term passes only if it is atomic; any other valid term gets code 2562, whose
			// message comes from the system.
			if(prologTerm.isAtomic()) {
				return null;
			}
			errorCode = 2562;
		}
		return engine.getErrorString(errorCode);
	}

	public static String getGoalError(String goal) {
		PrologSystem engine = EngineFactory.createDefaultSystem();
		String errorString = findGoalError(engine, goal);
		engine.destroy();
		return errorString;
	}

	public static String findGoalError(PrologSystem engine, String goal) {
		// Blank input and a bare variable get fixed messages. A callable goal passes only if its
		// qualifiers resolve, and other valid terms get code 2564. Example: "x:foo" passes, while
		// "1:foo" gives "Goal not well-formed".
		goal = goal.trim();
		if(goal.isEmpty()) {
			return "Goal not specified";
		}
		PrologTerm prologTerm = engine.newTerm(goal);
		int errorCode;
		if(!prologTerm.isValid()) {
			errorCode = prologTerm.getError();
		} else {
			if(prologTerm.isVar()) {
				return "Variable given as a goal";
			}
			if(prologTerm.isCallable()) {
				ModuleGoal moduleGoal = new ModuleGoal(engine, prologTerm);
				if(!moduleGoal.isValid()) {
					return "Goal not well-formed";
				}
				return null;
			}
			errorCode = 2564;
		}
		return engine.getErrorString(errorCode);
	}
	
	public static String getSyntaxError(String source) {
		PrologSystem engine = EngineFactory.createDefaultSystem();
		String syntaxErrorMessage = findSyntaxError(engine, source);
		engine.destroy();
		return syntaxErrorMessage;
	}

	public static String findSyntaxError(PrologSystem engine, String source) {
		PrologObject object = engine.newTerm(source);
		if(!object.isValid()) {
			return engine.getErrorString(object.getError());
		}
		return null;
	}
}
