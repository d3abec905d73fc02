/*
 * Mutable progress record for a task. It holds a fixed name, a progress value, and a title and a
 * message that getSummary joins.
 */
package app.common;

public class TaskProgress
{
	private final String name;
	private String title = "";
	private String message = "";
	private int progress;
	
	public TaskProgress(String name)
	{
		this.name = name;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public String getSummary()
	{
		// Gives "title: message". When neither has been set, the result is ": ".
		return title + ": " + message;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setProgress(int progress)
	{
		this.progress = progress;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
}
