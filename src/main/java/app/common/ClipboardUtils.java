/*
 * Replaces the clipboard contents with plain text, which drops any span styling from copied text.
 */
package app.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;

public abstract class ClipboardUtils 
{
	public static void stripClipboardStyles(Context context)
	{
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboardManager.getPrimaryClip();
		if (clip != null)
		{
			// Each item that yields text overwrites the primary clip, so when a clip has several
			// items, the text of the last one is what remains.
			for (int i = 0; i < clip.getItemCount(); i++) 
			{ 
				CharSequence text = clip.getItemAt(i).coerceToText(context);
				if (text instanceof Spanned)
					text = text.toString();
				
				if (text != null)
					clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
			}
		}
	}
}
