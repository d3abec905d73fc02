/*
 * Console buffer for a running process. onMessage queues text in pending under lock and posts
 * flushTask, which moves it into text on the handler's thread and trims it when a limit is
 * enabled. While following, an open MarkerSpan sits at the end of text to hold user input.
 * onInputNeeded posts scrollTask, which turns following on and opens such a marker. flushTask
 * closes any open marker before appending and reopens one afterwards, so output never lands inside
 * input. Other code can synchronize on the same lock through getLock.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import runtime.ProcessContext;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;

import settings.AppSettings;

import app.resource.DbTable;

import app.common.ThemeColors;

public class ConsoleView2 extends BaseProcess implements ProcessListener, ScriptHost
{
	/**
	 * Notified with true when a marker opens and false when it closes.
	 */
	interface MarkerListener {
		void onFollowChanged(boolean following);
	}
	
	@SuppressLint("ParcelCreator")
	private static class MarkerSpan extends ForegroundColorSpan {
		public MarkerSpan(int color) {
			super(color);
		}
	}
	
	/**
	 * Guards pending, text and the follow and marker state between onMessage callers and the tasks
	 * posted to handler.
	 */
	private final Object lock = new Object();
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructed
	 * this object.
	 */
	private final Handler handler = new Handler();
	private final Runnable flushTask;  // moves pending output into the text buffer
	private final Runnable scrollTask; // switches following on
	
	// Console text buffer; output is appended here and trimmed to the limit.
	public SpannableStringBuilder text = new SpannableStringBuilder();
	private final StringBuilder pending = new StringBuilder();
	
	private final ProcessContext session;
	
	// Support for buffered limits on console output:
	private int bufferLimit;
	/**
	 * bufferLimit is in characters: the setting is in thousands, so a setting of 50 gives 50000.
	 */
	private boolean limitOutput;
	
	// Fancy stuff for scrolling at the bottom behavior:
	private boolean appending, following;
	/**
	 * Non-null exactly while a marker is open; markerStart holds its start offset. color stays 0
	 * until applyTheme sets it.
	 */
	private MarkerSpan markerSpan;
	private int markerStart, color;
	
	private MarkerListener listener;
	/**
	 * Owned here: setCursor closes the previous cursor before replacing it.
	 */
	private Cursor cursor;
	
	public ConsoleView2(final ProcessContext context)
	{
		super(context);
		scrollTask = () -> enableFollow();
		flushTask = new Runnable() {
			public void run() {
				synchronized(lock) {
					// A SPAN_INCLUSIVE_INCLUSIVE span ending at the end of text would grow over
					// appended output, so it is closed before the append.
					if (following && markerSpan != null)
						stopMarker();
					appending = true;
					text.append(pending);
					pending.setLength(0);
					trimBuffer();
					appending = false;
					
					// Reopens an empty marker at the new end, after the output.
					if (following && markerSpan == null)
						startMarker();
				}
			}
		};
		
		session = context;
		// Registering is what makes onMessage and onInputNeeded arrive here.
		getSink().addListener(this);
		
		limitOutput = AppSettings.getBoolean("pref_limit_console_output");
		bufferLimit = AppSettings.getInt("pref_console_buffer_size", App.getAppContext().getResources().getInteger(R.integer.console_buffer_size_default)) * 1000;
	}
	
	private void enableFollow()
	{
		synchronized(lock) {
			setFollowing(true);
		}
	}
	
	private void trimBuffer()
	{
		if (limitOutput && text.length() > bufferLimit)
			trimTo(bufferLimit);
	}
	
	/**
	 * Opens a zero-width inclusive span at the end, so text typed there extends it. The selection
	 * moves there so the cursor follows.
	 */
	private void startMarker()
	{
		markerSpan = new MarkerSpan(color);
		markerStart = text.length();
		text.setSpan(markerSpan, markerStart, markerStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Selection.setSelection(text, markerStart);
		if (listener != null)
			listener.onFollowChanged(true);
	}
	
	private void setFollowing(boolean f)
	{
		// Acts only on a real change, so a repeated call never opens a second marker or closes one
		// twice.
		if (following != f)
		{
			following = f;
			if (f)
				startMarker();
			else
				stopMarker();
		}
	}
	
	/**
	 * Example: with bufferLen 10000 the slack is 500, and nothing is cut until length exceeds
	 * 10500. At length 11000, start is 1500; if a newline sits at 1520, start becomes 1521 and
	 * 1521 characters go. With no newline in the next 500 characters, start reaches 2000 and the
	 * text falls to 9000.
	 */
	private void trimTo(int bufferLen)
	{
		int len = text.length();
		int overflow = (bufferLen * 5)/100;  // Allow 5% slack beyond the limit
		if (len - bufferLen > overflow)
		{
			// Cut past the slack, preferring to end the cut at a line break
			// found within the next 5%.
			
			int start = len-bufferLen+overflow;
			
			// If the character just before start is already a newline, the cut already ends on a
			// line break and no scan is needed.
			if (text.charAt(start-1) != '\n')
			{
				for(int i = 0; i < overflow; i++)
					if (text.charAt(start++) == '\n')
						break;
			}
			
			text.delete(0, start);
			// The console's input filter may refuse the cut, so the marker moves by what went.
			markerStart = Math.max(0, markerStart - (len - text.length()));
		}
	}
	
	private void stopMarker()
	{
		// An empty marker is simply dropped. A filled one is frozen as exclusive so later appends
		// at its edges do not extend it, while it keeps its color.
		int start = text.getSpanStart(markerSpan);
		int end = text.getSpanEnd(markerSpan);
		if (start == end)
			text.removeSpan(markerSpan);
		else
			text.setSpan(markerSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		markerSpan = null;
		
		if (listener != null)
			listener.onFollowChanged(false);
	}
	
	public boolean hasMarker()
	{
		return markerSpan != null;
	}
	
	public boolean isAppending()
	{
		return appending;
	}
	
	public void resumeSession()
	{
		// Closes the marker first, then passes everything from markerStart onward to write and
		// resumes the host, but only while the session has not finished.
		setFollowing(false);
		ProcessContext host = getHost();
		if (!host.isFinished())
		{
			write(getUnflushedText());
			host.resume();
		}
	}
	
	/**
	 * Re-reads the changed setting and trims at once, so a lower limit applies without waiting for
	 * new output.
	 */
	public void onPreferenceChanged(SharedPreferences p, String key)
	{
		if (key.equals("pref_limit_console_output"))
		{
			limitOutput = AppSettings.getBoolean("pref_limit_console_output");
			trimBuffer();
		}
		if (key.equals("pref_console_buffer_size"))
		{
			bufferLimit = AppSettings.getInt("pref_console_buffer_size", App.getAppContext().getResources().getInteger(R.integer.console_buffer_size_default)) * 1000;
			trimBuffer();
		}
	}
	
	/**
	 * Replaces whatever lies inside the current marker span; an open marker is needed.
	 */
	public void replaceMarker(String text)
	{
		int start = this.text.getSpanStart(markerSpan);
		int end = this.text.getSpanEnd(markerSpan);
		this.text.replace(start, end, text);
	}
	
	public void setCursor(Cursor cursor)
	{
		if (this.cursor != null)
			DbTable.closeCursor(this.cursor);
		this.cursor = cursor;
	}
	
	protected void setListener(MarkerListener l)
	{
		listener = l;
	}
	
	/**
	 * A span's color cannot be changed, so each MarkerSpan is replaced by a new one with the same
	 * range and flags. While following, markerSpan and markerStart are repointed at the
	 * replacement.
	 */
	public void applyTheme(Context context)
	{
		color = ThemeColors.resolveThemeColor(context, R.attr.colorAccent);
		
		for(MarkerSpan original : text.getSpans(0, text.length(), MarkerSpan.class))
		{
			int start = text.getSpanStart(original),
			    end = text.getSpanEnd(original),
				flags = text.getSpanFlags(original);
			text.removeSpan(original);
			
			MarkerSpan replacement = new MarkerSpan(color);
			text.setSpan(replacement, start, end, flags);
			
			if (following)
			{
				markerSpan = replacement;
				markerStart = start;
			}
		}
	}
	
	@Override
	public void onInputNeeded(ListenerHost server)
	{
		// The handler queue runs in order, so a flush posted earlier runs first and the marker
		// opens after output that is already queued.
		synchronized(lock)
		{
			handler.post(scrollTask);
		}
	}
	
	@Override
	public ProcessContext getHost()
	{
		return session;
	}
	
	@Override
	public void onMessage(String message, ListenerHost server)
	{
		synchronized(lock) 
		{
			pending.append(message);
			// Removing before posting keeps at most one flush queued, and that one flush drains
			// all of pending.
			handler.removeCallbacks(flushTask);
			handler.post(flushTask);
		}
	}
	
	@Override
	public int execute(String... data)
	{
		// Only the first argument is used, as the goal text.
		return getHost().runGoal(data[0]);
	}

	@Override
	public boolean isReadyForInput()
	{
		// Ready means the marker is active and empty while the session still runs.
		return markerSpan != null && !getHost().isFinished() && text.getSpanStart(markerSpan) == text.getSpanEnd(markerSpan);
	}

	@Override
	public int getStatusIcon()
	{
		return 0;
	}

	@Override
	public int getLayoutResource()
	{
		return R.layout.console_view;
	}

	@Override
	public void onOutput(String text)
	{
		// Appends straight to text, bypassing pending and flushTask.
		this.text.append(text);
	}

	@Override
	public void stop()
	{
		// Stops the host, then closes and clears any held cursor.
		getHost().stop(true);
		setCursor(null);
	}
	
	public Cursor getCursor()
	{
		return cursor;
	}
	
	public int getMarkerPosition()
	{
		return markerStart;
	}
	
	/**
	 * Strips every span except markers from text itself and returns that same builder, not a copy.
	 */
	public SpannableStringBuilder getCleanText()
	{
		Object[] spans = text.getSpans(0, text.length(), Object.class);
		for(Object span : spans)
			if (!(span instanceof MarkerSpan))
				text.removeSpan(span);
		return text;
	}

	/**
	 * Everything from markerStart to the end of text.
	 */
	public String getUnflushedText()
	{
		return text.subSequence(markerStart, text.length()).toString();
	}

	public Object getLock()
	{
		return lock;
	}
	
}
