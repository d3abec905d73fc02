package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.rennoro.xp.R;

public class ProgressDialogFragment extends DialogFragment
{
	private final CancelListener cancelListener;
	
	private TextView taskTextView;
	private ProgressBar progressBar;
	private TextView subtaskTextView;

	public interface CancelListener
	{
		void onCancel();
	}
	
	/**
	 * Used by the system to re-create the dialog after the process was restored. No task is left
	 * to report to then, so onStart dismisses it.
	 */
	public ProgressDialogFragment()
	{
		this(null);
	}
	
	public ProgressDialogFragment(CancelListener cancelListener)
	{
		this.cancelListener = cancelListener;
		// Kept across a rotation, so the task still updates and dismisses the dialog it showed.
		setRetainInstance(true);
	}
	
	private void onCancelClicked(View view)
	{
		cancelListener.onCancel();			
	}
	
	@Override
	public void show(FragmentManager manager, String tag)
	{
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}
		
	/**
	 * The views are looked up in onStart, so calls made before onStart has run find null fields.
	 */
	public void updateProgress(TaskProgress taskProgress)
	{
		taskTextView.setText(taskProgress.getName());
		progressBar.setProgress(taskProgress.getProgress());
		subtaskTextView.setText(taskProgress.getSummary());
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (cancelListener == null)
		{
			dismissAllowingStateLoss();
			return;
		}

		Dialog dialog = getDialog();
		
		// Back press and outside touches cannot dismiss it. The cancel button only notifies the
		// listener.
		dialog.setCancelable(false);
		
		// These views come from the layout that onCreateDialog set on the dialog.
		taskTextView = dialog.findViewById(R.id.task_text_view);
		progressBar = dialog.findViewById(R.id.progress_bar);
		subtaskTextView = dialog.findViewById(R.id.subtask_text_view);
		
		ImageButton cancelImageButton = dialog.findViewById(R.id.cancel_image_button);
		cancelImageButton.setOnClickListener(this::onCancelClicked);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout has no parent here, so the root's layout params are ignored.
		builder.setView(inflater.inflate(R.layout.progress_det, null));
		return builder.create();
	}
}
