package app.debug.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.api.VariableHolder;

import selection.SelectionEvent;
import selection.ValueWrapper;

import app.debug.ui.ProcessRegistry;
import app.debug.ui.RunConfigChooser;

import org.rennoro.xp.R;

import app.config.ConfigTable;
import app.config.ProgramConfig;

public abstract class PortrayView
	extends BaseActionView {

	protected Object variable;

	public PortrayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void portray(ProgramConfig config) {
		ProcessRegistry.getInstance().launchInternal(getHostContext(), config, false, false, this);
	}

	@Override
	public void clearState() {
		// After clearing, a SelectionEvent adapter request fails until variable is set again.
		variable = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.equals(SelectionEvent.class)) {
			// variable must be a non-null VariableHolder when a SelectionEvent is requested, or
			// this cast fails.
			return (T) new ValueWrapper(((VariableHolder) variable)
				.getValue().getTerm());
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Offers only configs tagged "portray"; the chosen one is launched with this view as the
		// last argument.
		RunConfigChooser.chooseConfig(getHostContext(),
			R.string.portray_using,
			ConfigTable.findByTag("portray"),
			config -> portray(config));
	}
}
