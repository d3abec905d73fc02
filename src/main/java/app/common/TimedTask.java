/*
 * Runs background work behind a non-cancelable spinner dialog and measures how long it takes.
 * onPreExecute shows the dialog and records the start time on the uptime clock, and onPostExecute
 * dismisses the dialog. Subclasses report the duration through getElapsedMillis, or through
 * showToastIfSlow, which shows a toast only past a threshold.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public abstract class TimedTask<Params> extends AsyncTask<Params, Integer, Integer>
{
	private static final String TAG = TimedTask.class.getSimpleName();
	
	@SuppressLint("StaticFieldLeak")
	protected Context context;
	private IndeterminateDialogFragment dialog;	
	private long startTime;
	
	public TimedTask(Context context)
	{
		this.context = context;
	}
	
	protected long getElapsedMillis()
	{
		// The uptime clock is not affected by changes to the wall-clock time.
		return SystemClock.uptimeMillis() - startTime;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		// The screen may have been left while the task ran, after its state was saved.
		dialog.dismissAllowingStateLoss();
	}
	
	protected void showToastIfSlow(long minElapsedTime)
	{
		long elapsedTime = getElapsedMillis();
		// The comparison is strict. With minElapsedTime 500, 500 ms shows nothing, while 1234 ms
		// shows "Elapsed time 1,234 ms".
		if (elapsedTime > minElapsedTime)
		{
			Toast toast = Toast.makeText(context, 
					String.format("Elapsed time %s ms", NumberFormatter.formatLong(elapsedTime)), 
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		dialog = new IndeterminateDialogFragment();
		// context has to be a FragmentActivity here for the cast to succeed.
		dialog.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
		
		// The start time is recorded after the dialog is shown, so the time spent showing it is
		// not counted.
		startTime = SystemClock.uptimeMillis();
	}
}
