/*
 * Keeps problems in the SQLite table Problem and tells registered listeners when they change.
 * Static query methods read rows through readDb and turn each into a Problem, mostly ordered by
 * line and start character. updateProblems on the singleton replaces the stored problems of one
 * location and task with a new list, keeping rows that match unchanged, and deleteAll empties the
 * table. Listener calls are posted to a Handler, so they run on that handler's thread after the
 * writing method has returned.
 */
package app.problems;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.common.ListenerList;
import app.resource.DbTable;

public class ProblemStore extends DbTable
{
	private final static ProblemStore instance = new ProblemStore();
	private final ListenerList<ProblemListener> listeners = new ListenerList<>();
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that creates it, which
	 * here is the thread that first loads this class.
	 */
	private final Handler handler = new Handler();
	
	private synchronized void notifyListeners(final String fileName, final String taskName)
	{
		
		handler.post(new Runnable()
		{
			ProblemListener listener;
			
			@Override
			public synchronized void run()
			{
				// The body fetches the next listener and the update clause calls it, so each
				// listener is called once per posted change.
				for(Iterator<ProblemListener> i = listeners.iterator(); i.hasNext(); listener.onProblemsChanged(fileName, taskName))
					listener = i.next();
			}
		});
	}
	
	public static ProblemStore getInstance()
	{
		return instance;
	}
	
	public static Problem[] getByLocation(String location)
	{
		return queryProblems("Location = ?",
			new String[]{ location });
	}
	
	// Task is matched as a substring; results are ordered by timestamp.
	public static Problem[] searchByLocationAndTask(String location, String task)
	{
		// LIKE with % on both sides matches task anywhere in the stored Task, and String.valueOf
		// turns a null location into the text null.
		Cursor cursor = readDb().query("Problem", null, "Location = ? AND Task LIKE ?",
			new String[]{ String.valueOf(location), "%" + task + "%" }, null, null, "Timestamp");
		
		Problem[] problems = new Problem[cursor.getCount()];
		cursor.moveToFirst();
		
		for(int i = 0; i < problems.length; i++)
		{
			problems[i] = new Problem(cursor);
			cursor.moveToNext();
		}
		
		cursor.close();
		return problems;
	}
	
	public static Problem[] getByLocationAndTask(String location,
		String task)
	{
		return queryProblems("Location = ? AND Task = ?",
			new String[]{ location, task });
	}
	
	public static int countByLocationAndTask(String location, String task)
	{
		return (int)DatabaseUtils.queryNumEntries(readDb(), "Problem", "Location = ? AND Task LIKE ?",
			new String[]{ String.valueOf(location), "%" + task + "%" });
	}
	
	/**
	 * Reads the distinct Severity values, sorted ascending; when no row matches, the result is 0.
	 */
	public static int getMaxSeverity(String location, String task)
	{
		Cursor cursor = readDb().query(true, "Problem", new String[] { "Severity" }, "Location = ? AND Task LIKE ?",
			new String[]{ String.valueOf(location), "%" + task + "%" }, null, null, "Severity", null);
		
		if(!cursor.moveToFirst())
		{
			cursor.close();
			return 0;
		}
		
		// Rows are ordered by severity, so the last one holds the highest.
		cursor.moveToPosition(cursor.getCount() - 1);
		
		int result = cursor.getInt(cursor.getColumnIndex("Severity"));
		cursor.close();
		return result;
	}
	
	/**
	 * Returns each matching location once, sorted by name.
	 */
	public static String[] getLocationsByTask(String task)
	{
		Cursor cursor = readDb().query(true, "Problem", new String[] { "Location" }, "Task LIKE ?",
			new String[]{ "%" + task + "%" }, null, null, "Location", null);
		int colIndex = cursor.getColumnIndex("Location");
		String[] result = new String[cursor.getCount()];
		
		cursor.moveToFirst();
		
		for(int i = 0; i < result.length; i++)
		{
			result[i] = cursor.getString(colIndex);
			cursor.moveToNext();
		}
		
		cursor.close();
		return result;
	}
	
	public static Problem[] getByLocationAndLine(String location, int lineNumber)
	{
		return queryProblems("Location = ? AND LineNumber = ?",
			new String[]{ location, String.valueOf(lineNumber) });
	}
	
	private static Problem[] queryProblems(String query, String[] parameters)
	{
		Cursor cursor = readDb().query("Problem", null, query, parameters, null, null,
			"LineNumber,CharStart");
		
		Problem[] problems = new Problem[cursor.getCount()];
		cursor.moveToFirst();
		
		for(int i = 0; i < problems.length; i++)
		{
			problems[i] = new Problem(cursor);
			cursor.moveToNext();
		}
		
		cursor.close();
		return problems;
	}
	
	public int updateProblems(String location, String task,
		List<Problem> problems)
	{
		// Sorts and trims the caller's list in place: problems found unchanged in the table are
		// removed from it, so afterwards it holds only the newly inserted ones.
		Collections.sort(problems, Problem::compareByPosition);
		SQLiteDatabase db = writeDb();
		// Rows come in the same line-then-start order as the sorted list, so both can be walked
		// together like a merge. For example, stored rows at (1,0) and (4,2) against one identical
		// new problem at (4,2) delete the first row, keep the second and insert nothing.
		Cursor cursor = db.query("Problem", null, "Location = ? AND Task = ?",
			new String[]{ location, task }, null, null, "LineNumber,CharStart");
		
		ArrayList<Long> rowsToDelete = new ArrayList<>();
		boolean cursorHasEntries = cursor.moveToFirst();
		Iterator<Problem> problemIterator = problems.iterator();
		Problem problem;
		// Covers both kept rows and inserted problems, so the result is the highest severity now
		// stored for this location and task, or 0 when none.
		int highestSeverity = 0;
		
		final int
			idCol = cursor.getColumnIndex("_id"),
			lineCol = cursor.getColumnIndex("LineNumber"),
			charStartCol = cursor.getColumnIndex("CharStart"),
			charEndCol = cursor.getColumnIndex("CharEnd"),
			severityCol = cursor.getColumnIndex("Severity"),
			descCol = cursor.getColumnIndex("Description");
		
		// Stage 1: Determine which rows must be deleted, if any. Exit the loop as
		// soon as either the rows or the problems run out.
		while(cursorHasEntries && problemIterator.hasNext())
		{
			problem = problemIterator.next();
			
			// Delete all rows that are earlier in file than the given problem.
			while(cursorHasEntries && problem.getLineNumber() > cursor.getInt(lineCol))
			{
				rowsToDelete.add(cursor.getLong(idCol));
				cursorHasEntries = cursor.moveToNext();
			}
			
			// Delete all rows that are same line, but earlier in line than the given
			// problem.
			while(cursorHasEntries && problem.getLineNumber() == cursor.getInt(lineCol) && problem.getCharStart() > cursor.getInt(charStartCol))
			{
				rowsToDelete.add(cursor.getLong(idCol));
				cursorHasEntries = cursor.moveToNext();
			}
			
			// If current row entry matches data of the given problem, then we can
			// safely exclude this problem and move on.
			if(cursorHasEntries && problem.getLineNumber() == cursor.getInt(lineCol) && problem.getCharStart() == cursor.getInt(charStartCol) && problem.getCharEnd() == cursor.getInt(charEndCol) && problem.getSeverity() == cursor.getInt(severityCol) && problem.getDescription()
				.equals(cursor.getString(descCol)))
			{
				if(problem.getSeverity() > highestSeverity)
					highestSeverity = problem.getSeverity();
				
				// Removing the problem keeps its existing row, and with it the original timestamp
				// and id, instead of inserting a duplicate.
				problemIterator.remove();
				cursorHasEntries = cursor.moveToNext();
			}
		}
		
		// Any rows left over are marked for deletion as well
		while(cursorHasEntries)
		{
			rowsToDelete.add(cursor.getLong(idCol));
			cursorHasEntries = cursor.moveToNext();
		}
		
		cursor.close();
		
		// Delete all rows marked by Stage 1
		for(Long rowId : rowsToDelete)
			deleteRow("Problem", rowId);
		
		// For remaining problems, write them to the database.
		for(Problem p : problems)
		{
			insertRow("Problem", p.toContentValues());
			
			if(p.getSeverity() > highestSeverity)
				highestSeverity = p.getSeverity();
		}
		
		// Notify listeners once, and only if rows were inserted or deleted.
		if(problems.size() > 0 || rowsToDelete.size() > 0)
			notifyListeners(location, task);
		
		return highestSeverity;
	}
	
	public void addListener(ProblemListener listener)
	{
		listeners.add(listener);
	}
	
	public int deleteAll()
	{
		// Get all affected locations
		final SQLiteDatabase db = writeDb();
		// Distinct locations are read before the delete, because afterwards the table can no
		// longer say which locations had problems.
		Cursor cursor = db.query(true, "Problem", new String[]{ "Location" }, null, null, null, null, null, null);
		final int locationColumn = cursor.getColumnIndex("Location");
		final String[] locations = new String[cursor.getCount()];
		
		cursor.moveToFirst();
		
		for(int i = 0; i < locations.length; i++)
		{
			locations[i] = cursor.getString(locationColumn);
			cursor.moveToNext();
		}
		
		cursor.close();
		/* Delete all problems from Problem */
		int rowsDeleted = db.delete("Problem", "1", null);
		
		/* Notify affected locations */
		for(String location : locations)
			notifyListeners(location, null);
		
		return rowsDeleted;
	}
	
	public void removeListener(ProblemListener listener)
	{
		listeners.remove(listener);
	}
	
	@Override
	public void onStop()
	{
		// Drops every listener, so none are called for later changes.
		listeners.clear();
	}
	
	@Override
	protected String getColumns()
	{
		// _id as INTEGER PRIMARY KEY takes the row id, so rows inserted from toContentValues,
		// which has no _id, get a fresh one.
		return "_id INTEGER PRIMARY KEY"
			+ ",CharStart INTEGER"
			+ ",CharEnd INTEGER"
			+ ",LineNumber INTEGER"
			+ ",Severity INTEGER"
			+ ",Description TEXT"
			+ ",Location TEXT"
			+ ",Task TEXT"
			+ ",Timestamp INTEGER";
	}
	
	@Override
	protected String getTableName()
	{
		return "Problem";
	}
}
