package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Turns the Uri that a document picker returns into the path the app opens.
 */
public class UriHelper
{
	/**
	 * A file: Uri gives its path; a content: Uri stays a Uri (ResourceProvider's
	 * ContentUriResolver opens it), with its read and write permission kept. Null otherwise.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("content".equals(uri.getScheme()))
		{
			try
			{
				context.getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			catch (SecurityException ignored)
			{
				// A Uri granted for this use only is still readable now.
			}
			return uri.toString();
		}
		return null;
	}
}
