package org.rennoro.xp.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.ui.ProcessListener;
import app.debug.ui.ProcessRegistry;
import app.resource.PagerFlipper;

/**
 * The pages of the main screen, one per launch of the {@link ProcessRegistry} that has a view.
 * Every page change posts message 16 with extra 256 and the shown page as data.
 */
public class ViewManager extends PagerFlipper implements ProcessListener {

	private MainActivity activity;

	public ViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attach(MainActivity activity) {
		this.activity = activity;
		ProcessRegistry.getInstance().addListener(this);
	}

	/**
	 * Inflates the launch's page (its solver's layout resource) and shows it. A launch
	 * that already has a page, or has no layout, is skipped.
	 */
	public void addLaunch(LaunchSpec launch) {
		int layout = launch.getSolver().getLayoutResource();
		if (layout == 0 || indexOf(launch) >= 0) {
			return;
		}
		MenuFeature page = (MenuFeature) LayoutInflater.from(activity).inflate(layout, this, false);
		page.attach(activity, launch);
		addModelView(page);
	}

	private int indexOf(LaunchSpec launch) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getModelView(i).getLaunch() == launch) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);
		MessageEvent e = new MessageEvent(this, 16, 256);
		e.setData(getCurrentModelView());
		EventHub.getInstance().enqueue(e);
	}

	@Override
	public void onAdded(LaunchSpec launch) {
		addLaunch(launch);
	}

	@Override
	public void onRemoved(LaunchSpec launch) {
		int index = indexOf(launch);
		if (index < 0) {
			return;
		}
		View shown = getCurrentView();
		removeModelView(getModelView(index));
		// The page that was shown stays; after its own removal the one before it comes.
		int next = shown != null && indexOfChild(shown) >= 0 ? indexOfChild(shown) : Math.max(0, index - 1);
		if (getChildCount() > 0) {
			setDisplayedChild(next);
		}
	}

	@Override
	public void onActivated(LaunchSpec launch) {
		int index = indexOf(launch);
		if (index >= 0 && index != getDisplayedChild()) {
			setDisplayedChild(index);
		}
	}
}
