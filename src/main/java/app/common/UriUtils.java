package app.common;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Paths that are URIs: "asset:/lib/x.pl", "content://.../document/primary%3Aa%2Fb.pl".
 */
public class UriUtils
{
	/** Null when the text is no URI; a plain path with blanks becomes a URI without scheme. */
	public static URI parseUri(String text)
	{
		try
		{
			return new URI(text);
		}
		catch (URISyntaxException e)
		{
			try
			{
				return new URI(null, null, text, null);
			}
			catch (URISyntaxException e2)
			{
				return null;
			}
		}
	}

	/** The last segment, decoded: ".../document/primary%3Aa%2Fb.pl" gives "b.pl". */
	public static String getFileName(String uri)
	{
		String segment = Uri.parse(uri).getLastPathSegment();
		if (segment == null)
			return "";
		int slash = Math.max(segment.lastIndexOf('/'), segment.lastIndexOf(':'));
		return segment.substring(slash + 1);
	}

	/** The URI without its last segment, or null when there is none. */
	public static String getParentPath(String uri)
	{
		String decoded = Uri.decode(uri);
		int cut = decoded.lastIndexOf('/');
		return cut < 0 ? null : decoded.substring(0, cut);
	}
}
