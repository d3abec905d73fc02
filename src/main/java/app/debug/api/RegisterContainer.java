/*
 * A named group of registers, each given as a variable holder.
 */
package app.debug.api;

public interface RegisterContainer {
    String getName();

    VariableHolder[] getChildren();
}
