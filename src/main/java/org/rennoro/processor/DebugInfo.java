package org.rennoro.processor;

import prolog.PrologCursor;
import prolog.PrologPredicate;

/**
 * The predicate, clause index and instruction address that Database.getDebugInfo maps a code
 * address to.
 */
public class DebugInfo implements PrologCursor {
	private final PrologPredicate predicate;
	private final int clauseIndex;
	private final long address;

	public DebugInfo(PrologPredicate predicate, int clauseIndex, long address) {
		this.predicate = predicate;
		this.clauseIndex = clauseIndex;
		this.address = address;
	}

	@Override
	public int getClauseIndex() {
		return clauseIndex;
	}

	@Override
	public long getAddress() {
		return address;
	}

	@Override
	public PrologPredicate getPredicate() {
		return predicate;
	}
}
