package org.rennoro.xp.debug.pages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.common.TintUtils;
import app.debug.core.EventHub;

import adapt.Adaptable;

import org.rennoro.xp.R;

import app.debug.thread.DebugState;

public abstract class DebugPage extends Fragment implements Adaptable
{
	/**
	 * One shared Runnable, so removeCallbacks can match and cancel a refresh that is already
	 * queued. A new lambda on each call would never match.
	 */
	private final Runnable refreshTask = this::refreshView;

	protected static RecyclerView.Adapter<?> adapterOf (View owner)
	{
		return ((RecyclerView)owner.findViewById(R.id.recycler_view)).getAdapter();
	}
	protected static DebugState currentSelection ()
	{
		return EventHub.getInstance().getDebugState();
	}
	private void refreshView ()
	{
		View view = getView();
		if (view != null) refreshContent(view);
	}
	protected static void setHeader (TextView head, int resourceId)
	{
		TintUtils.setStartDrawableWithColorRes(head, resourceId, R.color.grey_50);
	}
	protected static void setIconWithAlpha (TextView head, int resourceId, int alpha)
	{
		// alpha is a percentage from 0 to 100, scaled to 0..255 with integer division. For example,
		// 45 gives 45*255/100 = 114.
		TintUtils.setStartDrawableWithAlpha(head, resourceId, R.color.grey_50, alpha*255/100);
	}
	protected static void setIconTint (TextView head, int resourceId, ColorStateList tint)
	{
		TintUtils.setStartDrawableWithTint(head, resourceId, tint);
	}
	@SuppressWarnings("unchecked")
	@Override public <T> T getAdapter (Class<T> rq)
	{
		// Only Context is adapted. Any other requested class yields null.
		if (rq.equals(Context.class)) return (T)requireContext();
		return null;
	}
	@Override public void onResume ()
	{
		super.onResume();
		scheduleRefresh();
	}
	/**
	 * Cancelling before posting leaves at most one pending refresh per view. A burst of
	 * notifications then causes a single refreshContent. Nothing is queued if isResumed() is false or
	 * there is no view.
	 */
	protected void scheduleRefresh ()
	{
		if (!isResumed()) return;
		View view = getView();
		if (view == null) return;
		view.removeCallbacks(refreshTask);
		view.post(refreshTask);
	}
	public abstract void registerListener ();
	public abstract void unregisterListener ();
	public abstract void refreshContent (View owner);
}
