/*
 * Shows the breakpoint annotations as a list sorted by file name and then by absolute line number.
 * The list is reloaded through scheduleRefresh whenever the annotation manager reports an
 * addition, removal, update or selection. A selection that arrives before that deferred refresh is
 * kept in pendingSelection and applied once the new cursor is installed. The adapter posts the
 * selected breakpoint, or null, through ControlDispatcher, and DeleteAction uses that value both
 * to enable itself and to know what to remove. A double tap opens the selected breakpoint's file,
 * and tapping a row's icon toggles whether that breakpoint is enabled.
 */
package org.rennoro.xp.debug.pages;

import breakpoints.Annotation;
import breakpoints.AnnotationListener;
import breakpoints.AnnotationManager;
import breakpoints.AnnotationRow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ThemeColors;
import app.common.TintUtils;
import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.ui.ProcessRegistry;
import app.debug.view.BaseActionView;

import expandable.CursorRecyclerAdapter;

import org.rennoro.xp.R;
import org.rennoro.xp.source.FileSource;

import settings.AppSettings;

public class BreakpointsPage extends DebugPage implements AnnotationListener
{
	/**
	 * The selection waits here because its row can only be located in the cursor that the next
	 * refreshContent loads. It is cleared after use, and also in unregisterListener, so that an
	 * old selection is not applied to a later list.
	 */
	private Annotation pendingSelection;

	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		return inflater.inflate(R.layout.debug_page_breakpoints, container, false);
	}
	@Override public void onAnnotationAdded (Annotation added)
	{
		scheduleRefresh();
	}
	@Override public void onAnnotationRemoved (Annotation removed)
	{
		scheduleRefresh();
	}
	@Override public void onAnnotationUpdated (Annotation updated)
	{
		scheduleRefresh();
	}
	@Override public void onViewCreated (View view, Bundle state)
	{
		setHeader(view.findViewById(R.id.text_view), R.drawable.debug_breakpoints);

		RecyclerView list = view.findViewById(R.id.recycler_view);
		list.setAdapter(new BreakpointsAdapter(requireContext()));
	}
	@Override public void refreshContent (View view)
	{
		// ABS(LineNumber) orders rows by the magnitude of the stored line number, so a row stored
		// as -12 sorts next to one stored as 12 in the same file.
		Cursor cursor = AnnotationManager.query(null, null, "FileName,ABS(LineNumber)");
		BreakpointsAdapter adapter = (BreakpointsAdapter)adapterOf(view);
		// The new cursor must be in place before selectBreakpoint, because findPosition searches
		// the adapter's current cursor.
		adapter.changeCursor(cursor);
		if (pendingSelection != null)
		{
			adapter.selectBreakpoint(pendingSelection);
			pendingSelection = null;
		}
	}
	@Override public void onAnnotationSelected (Annotation selected)
	{
		// Selecting directly could search the old cursor, so the annotation is stored and picked
		// up after the reload. If the page is not resumed, scheduleRefresh queues nothing and the
		// selection stays pending until a later refresh.
		pendingSelection = selected;
		scheduleRefresh();
	}
	@Override public void unregisterListener ()
	{
		AnnotationManager.getInstance().removeListener(this);
		pendingSelection = null;
	}
	@Override public void registerListener ()
	{
		AnnotationManager.getInstance().addListener(this);
	}
	public static class BreakpointsAdapter extends CursorRecyclerAdapter<BreakpointsAdapter.BreakpointViewHolder>
	{
		private final Context context;
		private final LayoutInflater inflater;
		private final GestureDetector gestureDetector;
		public BreakpointsAdapter (Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			// One detector serves every row. The double tap acts on the adapter's selected
			// position, not on the view that was touched.
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
				@Override public boolean onDoubleTap (MotionEvent event)
				{
					Annotation bpn = selectedBreakpoint();
					AppSettings.getInstance().setSourcePosition(bpn.getLocation(), bpn.getLine()-1, -1, -1, -1);
					ProcessRegistry.getInstance().launchDefault(context, new FileSource(bpn.getLocation()), false);
					return true;
				}
			});
		}
		/**
		 * Moves the shared cursor to the selected position and wraps that row. A negative
		 * position, meaning nothing is selected, returns null.
		 */
		private Annotation selectedBreakpoint ()
		{
			int selected = getSelectedPosition();
			if (selected < 0) return null;
			Cursor cursor = getCursor();
			cursor.moveToPosition(selected);
			return new AnnotationRow(cursor);
		}
		private boolean handleTouch (View view, MotionEvent event)
		{
			return gestureDetector.onTouchEvent(event);
		}
		/**
		 * Comparator used by findPosition: its sign is Annotation.compareTo applied against the
		 * row at the cursor's current position.
		 */
		private static int compareWithCursor (Annotation annotation, Cursor cursor)
		{
            return annotation.compareTo(new AnnotationRow(cursor));
		}
		@Override public void setSelectedPosition (int position)
		{
			super.setSelectedPosition(position);
			// Posting after super means listeners receive the row for the new position, or null
			// when the position is negative.
			ControlDispatcher.postDefault(this, selectedBreakpoint());
		}
		@SuppressLint("ClickableViewAccessibility")
		@Override protected void bindCursor (BreakpointViewHolder holder, Cursor cursor)
		{
			holder.bindRow(cursor);
			// The listener is set again on every bind so that recycled views still forward all
			// their touches to the shared detector.
			holder.itemView.setOnTouchListener((view, event) -> handleTouch(view, event));
		}
		@Override public BreakpointViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.debug_item_breakpoint, parent, false);
			ViewCompat.setBackground(view, ThemeColors.createHighlightDrawable(context));
			return new BreakpointViewHolder(view);
		}
		public void selectBreakpoint (Annotation breakpoint)
		{
			setSelectedPosition(findPosition(breakpoint, BreakpointsAdapter::compareWithCursor));
		}
		public class BreakpointViewHolder extends CursorRecyclerAdapter<?>.CursorViewHolder
		{
			private final TextView text;
			public BreakpointViewHolder (View item)
			{
				super(item);
				text = item.findViewById(R.id.text_view);
				text.setTextColor(ThemeColors.createDefaultColorStateList(context));
			}
			@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
			public void bindRow (Cursor cursor)
			{
				AnnotationRow row = new AnnotationRow(cursor);
				text.setText(String.format("%s [line: %d]", row.getFileName(), row.getLine()));

				// Alpha is a percentage: an enabled breakpoint is drawn fully opaque at 255, a
				// disabled one at 45*255/100 = 114.
				setIconWithAlpha(text, R.drawable.debug_breakpoint, row.isEnabled() ? 100 : 45);
				text.setOnTouchListener(new TintUtils.DrawableTouchListener()
				{
					@Override protected void onDrawableClicked (View target, int position)
					{
						// The row captured at bind is flipped and written back through the
						// manager, which is the source of the update notifications that refresh
						// this list.
						row.setEnabled(!row.isEnabled());
						AnnotationManager.getInstance().update(row);
					}
				});
			}
		}
	}
	public static class DeleteAction extends BaseActionView
	{
		private Object breakpoint;
		public DeleteAction (Context context, AttributeSet attrs)
		{
			super (context, attrs);
		}
		@Override public void clearState ()
		{
			breakpoint = null;
		}
		@Override public void onEvent (ControlEvent event)
		{
			// Events from any other source leave the held breakpoint and the enabled state
			// unchanged.
			if (event.getSource() instanceof BreakpointsAdapter)
			{
				breakpoint = event.getValue();
				// A null value, posted when the selection is cleared, disables deletion.
				setEnabled(breakpoint instanceof Annotation);
			}
		}
		@Override public void onClick (View owner)
		{
			AnnotationManager.getInstance().remove((Annotation)breakpoint);
		}
	}
}
