/*
 * Copies text through the older text clipboard service, looked up once from the application
 * context.
 */
package app.compat.text;

import android.content.Context;
import android.text.ClipboardManager;

public class LegacyClipboard
	implements TextCopier {

	private final ClipboardManager clipboard;

	public LegacyClipboard(Context context) {
		this.clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void copy(CharSequence text) {
		// Replaces the clipboard's current text.
		clipboard.setText(text);
	}
}
