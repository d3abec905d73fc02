package app.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import androidx.preference.PreferenceManager;

import org.rennoro.ui.MenuFeature;

import org.rennoro.xp.R;

import settings.AppSettings;

public class PagerFlipper extends ViewFlipper implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// swipe gestures switching pages
	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		// page coming in from the right
		private final Animation inFromRight;
		// page going out to the left
		private final Animation outToLeft;
		// page coming in from the left
		private final Animation inFromLeft;
		// page going out to the right
		private final Animation outToRight;
		
		public FlingGestureListener(Context context) {
			inFromRight = AnimationUtils.loadAnimation(context, R.anim.in_from_right);
			outToLeft = AnimationUtils.loadAnimation(context, R.anim.out_to_left);
			inFromLeft = AnimationUtils.loadAnimation(context, R.anim.in_from_left);
			outToRight = AnimationUtils.loadAnimation(context, R.anim.out_to_right);
		}

		// animation to display the next page to the user
		private void showNextPage () {
			// The animations are set only for this transition and cleared afterwards, so other
			// calls to setDisplayedChild switch pages without animation.
			setInAnimation(inFromRight);
			setOutAnimation(outToLeft);
			showNext();
			setInAnimation(null);
			setOutAnimation(null);
		}
		// animation to display the previous page to the user
		private void showPreviousPage () {
			setInAnimation(inFromLeft);
			setOutAnimation(outToRight);
			showPrevious();
			setInAnimation(null);
			setOutAnimation(null);
		}
		// notifies the page indicator of the current page; fall-back in cases of ineffective gestures
		private void notifyPageChanged () {
			int displayedChild = getDisplayedChild();
			int childCount = getChildCount();
			View child = getChildAt(displayedChild);
			if (child instanceof PageView) {
				// Requires setPageIndicator to have been called; pageIndicator is null until then.
				pageIndicator.onPageChanged(displayedChild, childCount, (PageView)child);
			}				
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// A fling counts only if horizontal speed exceeds both 500 and 1.5 times the vertical
			// speed. For example, vx 900 with vy 400 qualifies (900 > 600), while vx 900 with vy
			// 700 does not.
			if (Math.abs(vx) > Math.max(500d, Math.abs(vy) * 1.5)) {
				// positive velocity shows the previous page, negative the next one
				if (vx > 0) {
					if (getDisplayedChild() >= 1) {
						showPreviousPage();
						return true;
					}
				} else if (getDisplayedChild() + 1 < getChildCount()) {
					showNextPage();
					return true;
				}
				// On the first or last page the fling is still consumed, and the indicator is
				// refreshed instead of switching pages.
				notifyPageChanged();
				return true;
			}
			return false;
		}
	};

	private final FlingGestureListener gestureListener;

	// the current view, if any
	private MenuFeature currentView;
	// displays UI elements associated with the pager
	private PageChangeListener pageIndicator;


	/**
	 * Creates a new instance.
	 * 
	 * @param context the containing activity
	 * @param attrs the layout configuration data
	 */
	public PagerFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every preference change is forwarded to every page.
		PreferenceManager.getDefaultSharedPreferences(getContext())
			.registerOnSharedPreferenceChangeListener(this);
		// create listener for forward/backward swiping gestures
		gestureListener = new FlingGestureListener(context);
	}

	/**
	 * Adds an instance of <code>MenuFeature</code> and implicitly makes it the 
	 * displayed view.
	 * 
	 * @param mv the class instance that controls the view
	 */
	public void addModelView (MenuFeature mv) {
		// mv must also be a View, or this cast fails.
		View view = (View)mv;
		// assign our gesture listener to it
		mv.setExtGestureListener(gestureListener);
		// add it to the flipper
		addView(view);
		// make it the current page
		setDisplayedChild(indexOfChild(view));
	}
	
	public MenuFeature getModelView (int i) {
		// Every child must be a MenuFeature; onSharedPreferenceChanged casts each child through
		// this method.
		return (MenuFeature)getChildAt(i);
	}
	
	public void removeModelView(MenuFeature mv) {
		removeView((View)mv);
	}

	public MenuFeature getCurrentModelView () {
		View view = getCurrentView();
		return (MenuFeature)view;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			MenuFeature mv = getModelView(i);
			mv.onPreferenceChanged(preferences, key);
		}
	}

	// switches to another page
	@Override
	public void setDisplayedChild(int whichChild) {
		// super runs first so that getCurrentView already returns the new page.
		super.setDisplayedChild(whichChild);
		// notify views when they resume/pause
		MenuFeature prevView = currentView;
		MenuFeature currView = currentView = getCurrentModelView();
		// Pause and resume fire only when the page actually changes; reselecting the same page
		// triggers neither.
		if (currView != prevView) {
			if (prevView != null) {
				prevView.onPause();
			}
			if (currView != null) {
				currView.onResume();
			}
		}
		// preserve the index of the current child
		AppSettings settings = AppSettings.getInstance();
		// Stores the index wrapped the way ViewFlipper wraps it. With 3 children, 3 becomes 0 and
		// -1 becomes 2.
		settings.setPageIndex(whichChild >= getChildCount()? 0 : whichChild < 0? getChildCount() - 1 : whichChild);
		// notify the page indicator associated with the pager
		if (currView instanceof PageView) {
			// Requires setPageIndicator to have been called before a PageView page is shown.
			pageIndicator.onPageChanged(getDisplayedChild(), getChildCount(), (PageView)currView);
		}
	}
	
	public void setPageIndicator(PageChangeListener pageIndicator) {
		this.pageIndicator = pageIndicator;
	}
}
