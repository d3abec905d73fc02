/*
 * Copies text as a plain-text clip through the content clipboard service, which is fetched once
 * from the application context at construction.
 */
package app.compat.text;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * ClipboardFactory creates this class only at SDK level 11 or higher.
 */
@SuppressLint("NewApi")
public class ModernClipboard
	implements TextCopier {

	private final ClipboardManager clipboard;

	public ModernClipboard(Context context) {
		this.clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void copy(CharSequence text) {
		ClipData clip = ClipData.newPlainText("simple text", text);
		clipboard.setPrimaryClip(clip);
	}
}
