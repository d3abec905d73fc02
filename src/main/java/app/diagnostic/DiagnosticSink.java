package app.diagnostic;

/**
 * Receives the diagnostics parsed from a launched process's output.
 */
public interface DiagnosticSink
{
	void report(Diagnostic diagnostic);
}
