package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.rennoro.xp.R;

/**
 * Blocking wait dialog with no cancel control. It stays until its owner closes it.
 */
public class IndeterminateDialogFragment extends DialogFragment
{
	public IndeterminateDialogFragment()
	{
		// Kept across a rotation, so the owner still dismisses the dialog it showed.
		setRetainInstance(true);
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog dialog = getDialog();
		
		// Clears the window background so only the inflated layout shows, not the dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Back press and outside touches cannot dismiss it.
		dialog.setCancelable(false);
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
		View dialogView = inflater.inflate(R.layout.progress_indet, null);
		
		builder.setView(dialogView);
		
		return builder.create();
	}
}
