/*
 * Pairs a variable's name with the holder of its value.
 */
package app.debug.api;

public interface VariableHolder {
    String getName();

    ValueHolder getValue();
}
