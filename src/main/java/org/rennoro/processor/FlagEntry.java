/*
 * Holds one Prolog flag as a fixed name, value and read-only mark, giving name and value through
 * the Flag interface.
 */
package org.rennoro.processor;

import prolog.Flag;

public class FlagEntry implements Flag {
	private final String name;
	private final String value;
	private final boolean readOnly;

	public FlagEntry(String name, String value, boolean readOnly) {
		this.name = name;
		this.value = value;
		this.readOnly = readOnly;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
