package app.diagnostic;

/**
 * The task_begin/1 attribute: a task (e.g. "load") starts for the message's file.
 */
public class TaskBeginEntry
{
	private final String task;
	
	public TaskBeginEntry(String task)
	{
		this.task = task;
	}
	
	public String getTask()
	{
		return task;
	}
}
