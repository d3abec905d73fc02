/*
 * Collects problems from a stream of diagnostics, grouped by the task they belong to, and writes
 * each group to ProblemStore on close. A diagnostic carrying both task_begin and file_name opens a
 * task on a stack. Later diagnostics are filed under the top task until a task_end pops it, and a
 * TaskListener is told when the current task changes. Problems are kept in lists keyed by file
 * name plus task. close hands each list to ProblemStore.updateProblems, clears all state and
 * returns the highest severity found.
 */
package app.problems;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticHandler;
import app.diagnostic.DiagnosticSink;
import app.diagnostic.FileNameEntry;
import app.diagnostic.TaskBeginEntry;
import app.diagnostic.TaskEndEntry;

public class ProblemCollector implements DiagnosticHandler, DiagnosticSink
{
	public interface TaskListener
	{
		void onTaskChanged(TaskEntry taskEntry);
	}
	
	public static class TaskEntry
	{
		private final String task, file;
		
		public TaskEntry(String task, String file)
		{
			this.task = task;
			this.file = file;
		}
		
		public String getFile()
		{
			return file;
		}
		
		public String getTask()
		{
			return task;
		}
	}
	
	private TaskListener listener;
	
	private final Stack<TaskEntry> taskStack = new Stack<>();
	private final Map<String, List<Problem>> problemsByKey = new HashMap<>();
	
	private void pushTask(String task, String file)
	{
		TaskListener listener = this.listener;
		TaskEntry taskEntry = taskStack.push(new TaskEntry(task, file));
		
		if(listener != null)
			listener.onTaskChanged(taskEntry);
	}
	
	private void popTask(String task, String file)
	{
		// The top entry is removed in every case. The listener hears of the enclosing task only
		// when that entry matches the given task and file and another task is still open.
		TaskEntry taskEntry = taskStack.pop();
		
		if(!taskEntry.getTask().equals(task) || !taskEntry.getFile().equals(file))
			return;
		
		if(!taskStack.isEmpty())
		{
			TaskListener listener = this.listener;
			
			if(listener != null)
				listener.onTaskChanged(taskStack.peek());
		}
	}
	
	@Override
	public boolean handle(Diagnostic diagnostic)
	{
		String taskCall, fileName;
		
		// Semantic colouring elements are left to the next handler, also inside a task.
		if(diagnostic.isElement())
			return false;
		
		if(diagnostic.hasAttribute("task_begin/1") && diagnostic.hasAttribute("file_name/1"))
		{
			taskCall = ((TaskBeginEntry)diagnostic.getAttribute("task_begin/1")).getTask();
			fileName = ((FileNameEntry)diagnostic.getAttribute("file_name/1")).getValue();
			pushTask(taskCall, fileName);
		}
		
		else
		{
			// Outside any task the diagnostic is not consumed, so returning false leaves it to
			// other handlers.
			if(taskStack.isEmpty())
				return false;
			
			// Without its own file_name attribute, a diagnostic belongs to the file of the
			// innermost open task.
			fileName = diagnostic.hasAttribute("file_name/1")
				? ((FileNameEntry)diagnostic.getAttribute("file_name/1")).getValue()
				: taskStack.peek().getFile();
			
			if(diagnostic.hasAttribute("task_end/1"))
			{
				taskCall = ((TaskEndEntry)diagnostic.getAttribute("task_end/1")).getTask();
				popTask(taskCall, fileName);
			}
			
			else
				taskCall = taskStack.peek().getTask();
		}
		
		String key = fileName + taskCall;
		List<Problem> list = problemsByKey.get(key);
		
		if(list == null)
		{
			list = new LinkedList<>();
			problemsByKey.put(key, list);
		}
		
		list.add(new Problem(fileName, taskCall, diagnostic));
		return true;
	}
	
	@Override
	public void report(Diagnostic diagnostic)
	{
		handle(diagnostic);
	}
	
	@Override
	public int close()
	{
		taskStack.clear();
		ProblemStore problemStore = ProblemStore.getInstance();
		int maxSeverity = 0;
		
		for(List<Problem> problems : problemsByKey.values())
		{
			// Each list holds at least one problem, since a list is only created right before an
			// add. Its first problem supplies the location and task for the whole group.
			Problem problem = problems.get(0);
			int severity = problemStore.updateProblems(problem.getLocation(), problem.getTask(), problems);
			
			if(severity > maxSeverity)
				maxSeverity = severity;
		}
		
		problemsByKey.clear();
		return maxSeverity;
	}
	
	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}
}
