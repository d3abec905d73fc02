package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns the Uri that a document picker returns into the path the app opens.
 */
public class UriHelper
{
	/**
	 * A file: Uri gives its path, a document of the primary external storage ("primary:a/b.pl")
	 * the file path under it; another content: Uri stays a Uri, with its read and write
	 * permission kept. Null when there is no Uri.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())
			&& DocumentsContract.isDocumentUri(context, uri))
		{
			String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
			if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0]))
				return Environment.getExternalStorageDirectory() + "/" + parts[1];
		}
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
