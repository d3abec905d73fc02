/*
 * Static helpers for activity-level tasks. It walks a view's context chain to find its activity,
 * hides the soft keyboard, starts or navigates up to an activity given its class, and opens a
 * system picker for any openable file type.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class ActivityUtils 
{
	/**
	 * Unwraps ContextWrapper layers until one of them is an Activity, and returns null if the
	 * chain ends without finding one.
	 */
	public static AppCompatActivity findActivity(View view)
	{
		Context context = view.getContext();
		
		while (context instanceof ContextWrapper)
		{
			if (context instanceof Activity)
				return (AppCompatActivity) context;
			
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
	
	public static void hideKeyboard(final Context context, View view)
	{
		// The token is read on the calling thread before the new thread starts, so run() never
		// touches the view itself.
		final IBinder windowToken = view.getWindowToken();
		new Thread()
		{
			@Override
			public void run() 
			{
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(windowToken, 0);
			};
		}.start();
	}	

	public static void startActivity(AppCompatActivity activity, Class<?> cls)
	{
		activity.startActivity(new Intent(activity, cls));
	}
	
	public static void navigateUpTo(AppCompatActivity activity, Class<?> cls)
	{
		NavUtils.navigateUpTo(activity, new Intent(activity, cls));
	}
	
	public static void startFilePicker(AppCompatActivity activity, String action, int requestCode)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
