package app.diagnostic;

/**
 * A consumer of diagnostics during one analysis; close() ends it and gives the highest level seen.
 */
public interface DiagnosticHandler
{
	/** @return true when the diagnostic was taken, so later handlers don't see it. */
	boolean handle(Diagnostic diagnostic);
	
	int close();
}
