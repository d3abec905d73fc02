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
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.core.ControlListener;
import app.debug.core.EventHub;
import app.debug.model.DebugElement;
import app.debug.model.GeneralRegisterVariable;
import app.debug.ui.ProcessRegistry;
import app.debug.ui.RunConfigChooser;
import app.debug.view.BaseActionView;
import app.debug.view.PortrayView;

import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.api.RegisterContainer;
import app.debug.api.StackFrame;
import app.debug.api.VariableHolder;

import expandable.ExpandableAdapter;
import expandable.ExpandableItem;
import expandable.ExpandablePosition;

import selection.SelectionEvent;
import selection.ValueWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennoro.xp.R;

import prolog.PrologConstants;
import prolog.PrologEngine;
import prolog.PrologTerm;

public class RegistersPage extends DebugPage implements ControlListener
{
	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		return inflater.inflate(R.layout.debug_page_registers, container, false);
	}
	@Override public void onEvent (ControlEvent event)
	{
		Object value = event.getValue();
		// Nothing is queued while the page is not resumed, since scheduleRefresh returns early in
		// that case.
		if ((DebugElement.toThread(value) != null)) scheduleRefresh();
	}
	@Override public void onViewCreated (View view, Bundle state)
	{
		setHeader(view.findViewById(R.id.text_view), R.drawable.debug_registers);

		RecyclerView list = view.findViewById(R.id.recycler_view);
		list.setAdapter(new RegistersAdapter(requireContext(), new ArrayList<>()));
	}
	@Override public void refreshContent (View view)
	{
		DebugThread thread = currentSelection().getThread();
		// Without a selected thread the list keeps whatever it last showed.
		if (thread == null) return;
		RegistersAdapter adapter = (RegistersAdapter)adapterOf(view);
		// The old flags are held so they can be copied over the expansion state that setGroups
		// leaves behind.
		boolean[] expanded = adapter.flatState.expanded;
		ExpandablePosition selected = null;
		int selectedPosition = adapter.getSelectedPosition();
		// The flat position is turned into a group and child position before the rebuild, because
		// flat positions depend on which groups are expanded.
		if (selectedPosition >= 0) selected = adapter.flatState.getExpandablePosition(selectedPosition);
		RegisterContainer[] sets = thread.getRegisterGroups();
		ArrayList<RegisterGroup> groups = new ArrayList<>();
		for (RegisterContainer set: sets)
		{
			RegisterGroup group = new RegisterGroup(set);
			groups.add(group);
		}
		adapter.setGroups(groups);
		// New groups start expanded, and the old flags then overwrite the leading entries. For
		// example, old [true, false] with three new groups gives [true, false, true].
		Arrays.fill(adapter.flatState.expanded, true);
		System.arraycopy(expanded, 0, adapter.flatState.expanded, 0, expanded.length);
		if (selected != null)
		{
			// type 1 marks a register row, anything else a group header
			if (selected.type != 1)
			{
				selectedPosition = -1;
			} else
			{
				// Only group 0 clamps a child index that the new register count no longer covers:
				// child 7 with five registers becomes 4. If group 0 is now empty the index becomes
				// -1, and the selection is cleared below.
				if (selected.groupPos == 0)
				{
					VariableHolder[] variables = (sets[0]).getChildren();
					if (selected.childPos >= variables.length)
					{
						selected.childPos = variables.length-1;
					}
				}
				if (selected.childPos >= 0)
				{
					selectedPosition = adapter.flatState.toFlatPosition(selected);
				} else
				{
					selectedPosition = -1;
				}
			}
			// This also posts the restored register, or null, to listeners.
			adapter.setSelectedPosition(selectedPosition);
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
	public static class RegistersAdapter extends ExpandableAdapter<RegistersAdapter.RegisterGroupViewHolder, RegistersAdapter.RegisterViewHolder>
	{
		private final Context context;
		private final LayoutInflater inflater;
		public RegistersAdapter (Context context, ArrayList<? extends ExpandableItem> groups)
		{
			super(groups);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		@Override public void setSelectedPosition (int position)
		{
			// Group header rows and negative positions leave selected as null. A register row is
			// looked up by its group and index in the live container.
			super.setSelectedPosition(position);
			VariableHolder selected = null;
			if (position >= 0)
			{
				ExpandablePosition ep = flatState.getExpandablePosition(position);
				// type 1 marks a register row
				if (ep.type == 1)
				{
					RegisterGroup group = (RegisterGroup)flatState.groups.get(ep.groupPos);
					selected = group.group.getChildren()[ep.childPos];
				}
			}
			// Posting null disables the register PortrayAction until a register row is chosen
			// again.
			ControlDispatcher.postDefault(this, selected);
		}
		@Override public void onBindChildViewHolder (RegisterViewHolder holder, int groupPosition, ExpandableItem group, int childPosition)
		{
			holder.bindRegister((RegisterGroup)group, childPosition);
		}
		@Override public void onBindGroupViewHolder (RegisterGroupViewHolder holder, int position, ExpandableItem group)
		{
			holder.bindGroup((RegisterGroup)group);
		}
		@Override public RegisterViewHolder onCreateChildViewHolder (ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.debug_item_register, parent, false);
			ViewCompat.setBackground(view, ThemeColors.createHighlightDrawable(context));
			return new RegisterViewHolder(view);
		}
		@Override public RegisterGroupViewHolder onCreateGroupViewHolder (ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.debug_item_group, parent, false);
			return new RegisterGroupViewHolder(view);
		}
		public class RegisterGroupViewHolder extends ExpandableAdapter<?, ?>.GroupViewHolder
		{
			private final TextView titleView;
			public RegisterGroupViewHolder (View item)
			{
				super(item);
				titleView = item.findViewById(R.id.text_view);
				setIndicator(item.findViewById(R.id.image_view));
			}
			public void bindGroup (RegisterGroup group)
			{
				titleView.setText(group.group.getName());
				// Group icons are drawn at 75 percent, which is 75*255/100 = 191 alpha.
				setIconWithAlpha(titleView, R.drawable.debug_square_medium, 75);
			}
		}
		public class RegisterViewHolder extends ExpandableAdapter<?, ?>.ChildViewHolder
		{
			private final TextView nameView;
			private final TextView valueView;
			private final ColorStateList tint;
			public RegisterViewHolder (View item)
			{
				super(item);
				nameView = item.findViewById(R.id.text_view_name);
				valueView = item.findViewById(R.id.text_view_value);
				tint = ThemeColors.createDefaultColorStateList(context);
				nameView.setTextColor(tint);
				valueView.setTextColor(tint);
			}
			public void bindRegister (RegisterGroup parent, int index)
			{
				VariableHolder register = parent.group.getChildren()[index];
				nameView.setText(register.getName());
				valueView.setText(register.getValue().getValueString());
				// Only the group whose name equals the first entry of
				// PrologConstants.registerNames gets the general register icon; every other group
				// gets the control icon.
				setIconTint(nameView, parent.group.getName().equals(PrologConstants.registerNames[0]) ? R.drawable.debug_register_general : R.drawable.debug_register_control, tint);
			}
		}
	}
	/**
	 * Adapts a RegisterContainer to ExpandableItem. The child count is read from the container on
	 * each call, so it follows the container's current children.
	 */
	public static class RegisterGroup implements ExpandableItem
	{
		protected RegisterContainer group;
		public RegisterGroup (RegisterContainer group)
		{
			this.group = group;
		}
		@Override public int getChildCount ()
		{
			return group.getChildren().length;
		}
	}
	public static class DisassembleAction extends BaseActionView
	{
		private StackFrame frame;
		public DisassembleAction (Context context, AttributeSet attrs)
		{
			super (context, attrs);
		}
		private String getLabel ()
		{
			// The descriptor of the frame's launch is cast to ProgramConfig to read its label.
			ProgramConfig config = (ProgramConfig)frame.getDebugTarget().getLaunch().getDescriptor();
			return config.getLabel();
		}
		private PrologTerm getPragma ()
		{
			// The integer in the term comes from the frame handle's context value. The term is
			// created in the thread's own engine, so the result reads disassemble(N) with N that
			// value.
			long pc = frame.getHandle().getContext();
			PrologEngine engine = frame.getThread().getHandle();
			PrologTerm result = engine.newTerm();
			return result.makeCompound("disassemble", new PrologTerm[]{result.makeInteger(pc)});
		}
		private void openDisassembly (ProgramConfig config)
		{
			// The chosen configuration takes the debugged program's label before it is launched.
			config.setLabel(getLabel());
			ProcessRegistry.getInstance().launchInternal(getHostContext(), config, false, false, this);
		}
		@Override public void clearState ()
		{
			frame = null;
		}
		@Override public void onEvent (ControlEvent event)
		{
			Object value = event.getValue();
			// A stack frame sets the target frame, and a debug target or thread clears it. Any
			// other value keeps the previous frame, and the action is enabled only while a frame
			// is held.
			if (value instanceof StackFrame) frame = (StackFrame)value;
			if ((value instanceof DebugTarget) || (value instanceof DebugThread)) frame = null;
			setEnabled(frame != null);
		}
		@SuppressWarnings("unchecked")
		@Override public <T> T getAdapter (Class<T> rq)
		{
			if (rq.equals(SelectionEvent.class)) return (T)new ValueWrapper(getPragma());
			return super.getAdapter(rq);
		}
		@Override public void onClick (View owner)
		{
			RunConfigChooser.chooseConfig(getHostContext(), R.string.disassemble_using, ConfigTable.findByTag("pragma"), this::openDisassembly);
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
			// Only events from the registers list count, and only a general register enables the
			// action.
			if (event.getSource() instanceof RegistersAdapter)
			{
				variable = event.getValue();
				setEnabled(variable instanceof GeneralRegisterVariable);
			}
		}
	}
}
