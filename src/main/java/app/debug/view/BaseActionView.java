/*
 * Image-button base for debug actions that listens to its own clicks and to the shared control
 * bus. It registers on the bus in the constructor and again on each window attach, and leaves it
 * on detach. Buttons start disabled after inflation, and their alpha shows whether they are
 * enabled. Subclasses supply clearState and the click and event handling.
 */
package app.debug.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import app.debug.core.ControlListener;
import app.debug.core.EventHub;
import adapt.Adaptable;

public abstract class BaseActionView
	extends AppCompatImageButton
	implements View.OnClickListener, ControlListener, Adaptable {

	private final Context hostContext;

	public BaseActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.hostContext = context;
		EventHub.getControlBus().addListener(this);
		setOnClickListener(this);
	}

	public abstract void clearState();

	protected Context getHostContext() {
		return hostContext;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only Context is adaptable here, and any other class gives null; subclasses extend this
		// by falling back to it.
		if (adapter.equals(Context.class)) {
			return (T) getHostContext();
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventHub.getControlBus().addListener(this);
	}

	/**
	 * Leaves the control bus with its window, so a closed screen's buttons are let go; they join
	 * again if attached again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		EventHub.getControlBus().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Alpha is 230 when enabled and 115, about half, when disabled.
		setImageAlpha(enabled ? 230 : 115);
	}
}
