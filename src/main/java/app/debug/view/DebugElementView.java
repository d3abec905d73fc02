/*
 * Base for debug action buttons that track the stack frame, thread or target last sent on the
 * control bus. onEvent stores that element and calls the subclass's refresh, and clearState drops
 * it. The target, config and label are all derived from the stored element, so an element must be
 * set first.
 */
package app.debug.view;

import android.content.Context;
import android.util.AttributeSet;

import app.debug.api.DebugElement;
import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.api.StackFrame;

import app.debug.core.ControlEvent;
import app.config.ProgramConfig;

public abstract class DebugElementView
	extends BaseActionView {

	private DebugElement debugElement;

	public DebugElementView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void clearState() {
		debugElement = null;
	}

	public ProgramConfig getConfig() {
		// Throws if no element is set, since getDebugTarget then returns null; the launch
		// descriptor must also be a ProgramConfig.
		return (ProgramConfig) getDebugTarget().getLaunch().getDescriptor();
	}

	public DebugElement getDebugElement() {
		return debugElement;
	}

	public DebugTarget getDebugTarget() {
		return debugElement != null ? debugElement.getDebugTarget() : null;
	}

	public String getLabel() {
		return getConfig().getLabel();
	}

	public DebugThread getThread() {
		if (debugElement instanceof DebugTarget) {
			// A target has no single thread, so selectThread(null) picks one for it.
			return ((DebugTarget) debugElement).selectThread(null);
		} else if (debugElement instanceof DebugThread) {
			return (DebugThread) debugElement;
		} else if (debugElement instanceof StackFrame) {
			return ((StackFrame) debugElement).getThread();
		}
		return null;
	}

	public abstract void refresh();

	@Override
	public void onEvent(ControlEvent event) {
		// Events whose value is of any other type are ignored and leave the current element
		// unchanged.
		Object eventSubject = event.getValue();
		if (eventSubject instanceof StackFrame ||
			eventSubject instanceof DebugThread ||
			eventSubject instanceof DebugTarget) {
			debugElement = (DebugElement) eventSubject;
			refresh();
		}
	}
}
