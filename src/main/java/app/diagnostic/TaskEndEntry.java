package app.diagnostic;

/**
 * The task_end/1 attribute: the task ends for the message's file.
 */
public class TaskEndEntry
{
	private final String task;
	
	public TaskEndEntry(String task)
	{
		this.task = task;
	}
	
	public String getTask()
	{
		return task;
	}
}
