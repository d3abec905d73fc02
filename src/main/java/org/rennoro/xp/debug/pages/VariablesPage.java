/*
 * Lists the variables of the currently selected stack frame. Control bus events whose value
 * resolves to a stack frame schedule a refresh. The refresh reads the frame's variables and its
 * handle flags, hands both to the adapter, and keeps the previous selection index within the new
 * bounds. The adapter posts the selected variable, or null, through ControlDispatcher, and
 * PortrayAction enables itself from that value.
 */
package org.rennoro.xp.debug.pages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ThemeColors;
import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.core.ControlListener;
import app.debug.core.EventHub;
import app.debug.model.DebugElement;
import app.debug.view.PortrayView;

import app.debug.api.StackFrame;
import app.debug.api.VariableHolder;

import expandable.SelectableAdapter;

import org.rennoro.xp.R;

import prolog.PrologFrame;

public class VariablesPage extends DebugPage implements ControlListener
{
	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		return inflater.inflate(R.layout.debug_page_variables, container, false);
	}
	@Override public void onEvent (ControlEvent event)
	{
		Object value = event.getValue();
		if (DebugElement.toStackFrame(value) != null) scheduleRefresh();
	}
	@Override public void onViewCreated (View view, Bundle state)
	{
		setHeader(view.findViewById(R.id.text_view), R.drawable.debug_variables);

		RecyclerView list = view.findViewById(R.id.recycler_view);
		list.setAdapter(new VariablesAdapter(requireContext()));
	}
	@Override public void refreshContent (View view)
	{
		VariableHolder[] variables;
		int arity = 0;
		StackFrame frame = currentSelection().getFrame();
		// With no frame the list empties and the flags value stays 0, which selects the
		// even-parity icon.
		if (frame == null)
		{
			variables = new VariableHolder[0];
		} else
		{
			PrologFrame handle = frame.getHandle();
			variables = frame.getVariables();
			// The handle's flags are kept only so that each row's icon can follow their lowest
			// bit.
			arity = handle.getFlags();
		}
		VariablesAdapter adapter = (VariablesAdapter)adapterOf(view);
		// The selection is read before the data changes so it can be restored by index, not by
		// identity.
		int selected = adapter.getSelectedPosition();
		adapter.setVariables(variables, arity);
		if (selected >= 0)
		{
			// The index is clamped to the new length: selection 5 in a frame with 3 variables
			// becomes 2. An empty frame gives -1, which clears the selection and posts null.
			if (selected >= variables.length) selected = variables.length-1;
			adapter.setSelectedPosition(selected);
		}
	}
	@Override public void unregisterListener ()
	{
		EventHub.getControlBus().removeListener(this);
	}
	@Override public void registerListener ()
	{
		EventHub.getControlBus().addListener(this);
	}
	public static class VariablesAdapter extends SelectableAdapter<VariablesAdapter.VariableViewHolder>
	{
		private final Context context;
		private final LayoutInflater inflater;
		private VariableHolder[] variables = new VariableHolder[0];
		private int frameArity;
		public VariablesAdapter (Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		@Override public void setSelectedPosition (int position)
		{
			super.setSelectedPosition(position);
			// Indexing is safe only while the position is below variables.length, which the clamp
			// in refreshContent keeps after each reload.
			ControlDispatcher.postDefault(this, (position >= 0 ? variables[position] : null));
		}
		@Override public void onBindViewHolder (VariableViewHolder holder, int position)
		{
			super.bindSelection(holder, position);
			holder.bindVariable(variables[position]);
		}
		@Override public VariableViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.debug_item_variable, parent, false);
			ViewCompat.setBackground(view, ThemeColors.createHighlightDrawable(context));
			return new VariableViewHolder(view);
		}
		public void setVariables (VariableHolder[] values, int arity)
		{
			variables = values;
			frameArity = arity;
			// Every row is rebound, so the icons pick up the new parity as well as the new values.
			notifyDataSetChanged();
		}
		@Override public int getItemCount ()
		{
			return variables.length;
		}
		public class VariableViewHolder extends SelectableAdapter<?>.SelectableViewHolder
		{
			private final TextView nameView;
			private final TextView valueView;
			public VariableViewHolder (View item)
			{
				super(item);
				nameView = item.findViewById(R.id.text_view_name);
				valueView = item.findViewById(R.id.text_view_value);
				ColorStateList tint = ThemeColors.createDefaultColorStateList(context);
				nameView.setTextColor(tint);
				valueView.setTextColor(tint);
			}
			public void bindVariable (VariableHolder variable)
			{
				// The icon follows the parity of the frame shown now, since holders are recycled
				// across frames.
				setIconTint(nameView, (frameArity&1)==0 ? R.drawable.debug_variable_x : R.drawable.debug_variable_y, nameView.getTextColors());
				nameView.setText(variable.getName());
				valueView.setText(variable.getValue().getValueString());
			}
		}
	}
	public static class PortrayAction extends PortrayView
	{
		public PortrayAction (Context context, AttributeSet attrs)
		{
			super (context, attrs);
		}
		@Override public void onEvent (ControlEvent event)
		{
			// Only events from the variables list count; any VariableHolder enables the action,
			// and null disables it.
			if (event.getSource() instanceof VariablesAdapter)
			{
				variable = event.getValue();
				setEnabled(variable instanceof VariableHolder);
			}
		}
	}
}
