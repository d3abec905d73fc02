/*
 * Chooses the legacy text clipboard below SDK level 11, the clip-based one from 11.
 */
package app.compat.text;

import android.content.Context;

public class ClipboardFactory {

	public static TextCopier create(Context context) {
		return AndroidVersion.sdkLevel < 11
			? new LegacyClipboard(context)
			: new ModernClipboard(context);
	}
}
