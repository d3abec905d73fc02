package app.prolog;

import prolog.PrologConstants;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class OperatorSupport {
	/**
	 * operatorTypeNames and operatorTypeCodes are parallel arrays, and an unknown name gives -1.
	 */
	public static int getOperatorCode(String name) {
		for(int i = 0; i < PrologConstants.operatorTypeNames.length; i++) {
			if(PrologConstants.operatorTypeNames[i].compareTo(name) == 0) {
				return PrologConstants.operatorTypeCodes[i];
			}
		}
		return -1;
	}
	
	private static boolean isAtomList(PrologTerm arg) {
		// A negative length rejects the term before the walk, and each element's first argument
		// must pass isAtom.
		if(arg.length() < 0) {
			return false;
		}
		PrologTerm iter = arg;
		while(iter.isList()) {
			if(!iter.getArg(1).isAtom()) {
				return false;
			}
			iter = iter.getArg(2);
		}
		return true;
	}
	
	public static boolean isOperatorDeclaration(PrologTerm term) {
		if(!term.getFunctor().matches("op", 3)) {
			return false;
		}
		PrologTerm priorityTerm = term.getArg(1);
		if(!priorityTerm.isInteger()) {
			return false;
		}
		long priority = priorityTerm.getInt();
		// Priorities from 0 to 1200 inclusive are accepted.
		if(priority < 0 || priority > 1200) {
			return false;
		}
		PrologTerm typeTerm = term.getArg(2);
		if(!typeTerm.isAtom()) {
			return false;
		}
		String type = typeTerm.getFunctor().getName();
		if(!isOperator(type)) {
			return false;
		}
		PrologTerm atomArg = term.getArg(3);
		return atomArg.isAtom() || isAtomList(atomArg);
	}

	private static boolean isOperator(String op) {
		return OperatorSupport.getOperatorCode(op) >= 0;
	}
	
	public static boolean declareOperator(PrologSystem engine, PrologTerm term) {
		if(OperatorSupport.isOperatorDeclaration(term)) {
			int priority = term.getArg(1).getInt();
			int type = OperatorSupport.getOperatorCode(term.getArg(2).getFunctor().getName());
			PrologTerm atomArg = term.getArg(3);
			if(atomArg.isAtom()) {
				engine.op(priority, type, atomArg.getFunctor().getName());
			} else {
				// The first element is declared before the loop tests isList, with one op call
				// per element.
				while(true) {
					engine.op(priority, type, atomArg.getArg(1).getFunctor().getName());
					atomArg = atomArg.getArg(2);
					if(!atomArg.isList()) {
						break;
					}
				}
			}
			return true;
		}
		return false;
	}
}
