/*
 * Told which file and task had stored problems change; task may be null.
 */
package app.problems;

public interface ProblemListener
{
	void onProblemsChanged(String fileName, String taskName);
}
