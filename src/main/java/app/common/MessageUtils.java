package app.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toast messages. Each call returns the toast it shows, so that a caller may cancel it.
 */
public class MessageUtils
{
	/** Shows the string resource, formatted with the arguments when given. */
	public static Toast showMessage(Context context, int resId, Object... args)
	{
		return showText(context, context.getString(resId, args));
	}

	public static Toast showText(Context context, CharSequence text)
	{
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * Formats the count and the singular or plural noun into the format resource: with "%1$d
	 * %2$s cleared", 1 gives "1 problem cleared" and 3 "3 problems cleared".
	 */
	public static Toast showCountMessage(Context context, int formatId, int count, int pluralId, int singularId)
	{
		return showMessage(context, formatId, count, context.getString(count == 1 ? singularId : pluralId));
	}
}
