/*
 * Clipboard copy contract; ClipboardFactory picks the implementation by SDK level.
 */
package app.compat.text;

public interface TextCopier {

	void copy(CharSequence text);
}
