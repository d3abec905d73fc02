package ui.host;

import android.os.Handler;
import android.text.Spannable;

import adapt.Adaptable;

/**
 * Interface ViewHost.
 * <br>
 * Services a hosting view provides to its components.
 */
public interface ViewHost extends Adaptable {
	/**
	 * The text the semantic highlighter attaches its spans to.
	 */
	Spannable getSpannable();
	/**
	 * The refresh task is posted on this handler.
	 */
	Handler getHandler();
}
