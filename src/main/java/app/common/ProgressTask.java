/*
 * Runs background work behind a determinate progress dialog. onPreExecute shows the dialog on the
 * given activity, each published TaskProgress batch updates it, and onPostExecute dismisses it.
 * The dialog's cancel button calls onCancel, which only sets the cancelled flag. The work stops
 * only if doInBackground checks that flag.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ProgressTask<Params> extends AsyncTask<Params, TaskProgress, Integer>
	implements ProgressDialogFragment.CancelListener
{
	private static final String TAG = ProgressTask.class.getSimpleName();

	@SuppressLint("StaticFieldLeak")
	protected Context context;
	protected ProgressDialogFragment progressDialog;
	/**
	 * volatile because the flag is written on the UI thread and read from the background thread.
	 */
	protected volatile boolean cancelled;
	
	public ProgressTask(Context context)
	{
		this.context = context;
	}
	
	// ProgressDialogFragment.CancelListener
	
	@Override
	public void onCancel()
	{
		cancelled = true;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		// The screen may have been left while the task ran, after its state was saved.
		progressDialog.dismissAllowingStateLoss();
	}
	
	@Override
	protected void onProgressUpdate(TaskProgress... progress)
	{
		// Only the first value of each published batch is shown.
		progressDialog.updateProgress(progress[0]);
	}
	
	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialogFragment(this);
		// context has to be an AppCompatActivity here for the cast to succeed.
		progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
	}
}
