/*
 * Two checks for network use: whether the app holds the INTERNET permission, and whether an active
 * network is connected. A missing connectivity service and having no active network both give
 * false.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

public class PermissionUtils
{
	public static boolean hasInternetPermission(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
			== PackageManager.PERMISSION_GRANTED;
	}

	/** True when the device has a connected network. */
	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
