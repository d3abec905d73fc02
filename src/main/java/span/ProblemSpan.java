package span;

import android.graphics.drawable.Drawable;

import app.problems.ProblemIcons;

/**
 * A problem of a task on a range of the text; its icon shows its severity.
 */
public class ProblemSpan extends AnnotationSpan
{
	private final String task, description;
	private final int severity;
	
	public ProblemSpan(String task, String description, int severity)
	{
		this.task = task;
		this.description = description;
		this.severity = severity;
	}
	
	public String getTask()
	{
		return task;
	}
	
	@Override
	public Drawable getIcon()
	{
		return ProblemIcons.severityDrawables[severity];
	}
	
	@Override
	public String getMessage()
	{
		return description;
	}
	
	@Override
	public int getSeverity()
	{
		return severity;
	}
}
