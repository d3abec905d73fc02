/*
 * Holds one reported problem: its position in a source (line, start and end character), severity,
 * message, the location and task it came from, and a timestamp. A problem is built either from a
 * Diagnostic, taking whichever position attributes are present, or from a cursor row of the
 * Problem table. toContentValues writes the same columns back, leaving out _id. compareByPosition
 * gives the line-then-start order that ProblemStore relies on when it compares problems with
 * stored rows.
 */
package app.problems;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import app.diagnostic.Diagnostic;
import app.diagnostic.IntEntry;

public class Problem
{
	private long id;
	private String location;
	private String task;
	private String description;
	/**
	 * Position fields stay -1 when a Diagnostic lacks the matching attribute, so such a problem
	 * sorts before any problem that has a real line.
	 */
	private int severity, charStart = -1, charEnd = -1, lineNumber = -1;
	/**
	 * Set to the creation time; loadFromCursor overwrites it with the stored value.
	 */
	private final Date timestamp = new Date();
	
	public Problem(Cursor cursor)
	{
		loadFromCursor(cursor);
	}
	
	public Problem(String location, String task, Diagnostic diagnostic)
	{
		this.location = location;
		this.task = task;
		
		severity = diagnostic.getSeverity();
		
		if(diagnostic.hasAttribute("char_start/1"))
			charStart = ((IntEntry)diagnostic.getAttribute("char_start/1")).getValue();
		
		if(diagnostic.hasAttribute("char_end/1"))
			charEnd = ((IntEntry)diagnostic.getAttribute("char_end/1")).getValue();
		
		if(diagnostic.hasAttribute("line_number/1"))
			lineNumber = ((IntEntry)diagnostic.getAttribute("line_number/1")).getValue();
		
		description = diagnostic.getMessage();
	}
	
	private void loadFromCursor(Cursor cursor)
	{
		severity = cursor.getInt(cursor.getColumnIndex("Severity"));
		charStart = cursor.getInt(cursor.getColumnIndex("CharStart"));
		charEnd = cursor.getInt(cursor.getColumnIndex("CharEnd"));
		lineNumber = cursor.getInt(cursor.getColumnIndex("LineNumber"));
		description = cursor.getString(cursor.getColumnIndex("Description"));
		location = cursor.getString(cursor.getColumnIndex("Location"));
		task = cursor.getString(cursor.getColumnIndex("Task"));
		timestamp.setTime(cursor.getLong(cursor.getColumnIndex("Timestamp")));
		id = cursor.getLong(cursor.getColumnIndex("_id"));
	}
	
	public int compareByPosition(Problem other)
	{
		if(lineNumber > other.getLineNumber())
			return 1;
		
		if(lineNumber < other.getLineNumber())
			return -1;
		
		return Integer.compare(charStart, other.getCharStart());
	}
	
	public int getCharEnd()
	{
		return charEnd;
	}
	
	public int getCharStart()
	{
		return charStart;
	}
	
	public Date getTimestamp()
	{
		return timestamp;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public long getId()
	{
		return id;
	}
	
	public int getLineNumber()
	{
		return lineNumber;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public int getSeverity()
	{
		return severity;
	}
	
	public String getTask()
	{
		return task;
	}
	
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("Severity", severity);
		values.put("CharStart", charStart);
		values.put("CharEnd", charEnd);
		values.put("LineNumber", lineNumber);
		values.put("Description", description);
		values.put("Location", location);
		values.put("Task", task);
		values.put("Timestamp", timestamp.getTime());
		return values;
	}
}
