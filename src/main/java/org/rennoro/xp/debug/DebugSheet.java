/*
 * Hosts the debugger's bottom sheet: a view pager of five debug pages and a sheet whose selected
 * page and expand state are saved in AppSettings and restored when the layout is inflated. The
 * sheet is shown only while ProcessRegistry reports a debug target. Every launch that is added,
 * activated or removed triggers that check. On showing, the pages' listeners are registered again;
 * on hiding, they are unregistered and action-view state is cleared. Clicks on ExpandAction arrive
 * through the control bus and toggle the sheet, and each sheet state change is posted back so the
 * button can redraw. Each thread event gets filterEvent installed as its filter.
 */
package org.rennoro.xp.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.debug.ui.ProcessListener;
import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.core.ControlListener;
import app.debug.core.EventHub;
import app.debug.thread.ThreadInfo;
import app.debug.thread.ThreadListener;
import app.debug.thread.ThreadEvent;
import app.debug.ui.ProcessRegistry;
import app.debug.view.BaseActionView;
import org.rennoro.ui.LaunchSpec;

import org.rennoro.xp.R;
import org.rennoro.xp.debug.actions.ExpandAction;
import org.rennoro.xp.debug.pages.BreakpointsPage;
import org.rennoro.xp.debug.pages.DebugPage;
import org.rennoro.xp.debug.pages.DebugTreePage;
import org.rennoro.xp.debug.pages.RegistersPage;
import org.rennoro.xp.debug.pages.StatisticsPage;
import org.rennoro.xp.debug.pages.VariablesPage;
import org.rennoro.xp.utility.BottomSheetViewPager;

import settings.AppSettings;

import adapt.Adaptable;

/**
 * Debug sheet widget that combines the debug tree and several debug pages.
 */
public class DebugSheet extends CoordinatorLayout implements ThreadListener, ControlListener, ProcessListener, Adaptable {
    private static final String TAG = DebugSheet.class.getSimpleName();

    /**
     * Preference key for the last selected page index, written on each page change and read once
     * in onFinishInflate.
     */
    private static final String LAST_PAGE_KEY = TAG + ".lastPage";
    /**
     * Preference key for the last bottom sheet state, written from the sheet callback and restored
     * in onFinishInflate, with collapsed as the default.
     */
    private static final String STATE_KEY = TAG + ".state";

    public DebugSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers with the control bus, the thread event hub and ProcessRegistry as soon as the
        // view is constructed.
        registerListeners();
    }

    /**
     * Walks the view tree depth-first and clears each BaseActionView found; an action view is not
     * descended into, and views that are neither kind are skipped.
     */
    private static void releaseChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BaseActionView) {
                ((BaseActionView)child).clearState();
            } else if (child instanceof ViewGroup) {
                releaseChildren((ViewGroup)child);
            }
        }
    }

    private void registerListeners() {
        EventHub.getControlHandler();
        EventHub.getControlBus().addListener(this);
        EventHub.getInstance().addThreadListener(this);
        ProcessRegistry.getInstance().addListener(this);
    }

    /**
     * Events with bit 0x20 set are re-posted through ControlDispatcher and rejected here
     * (false); all other events pass.
     */
    private boolean filterEvent(ThreadEvent event, int position) {
        if ((event.getFlags() & 0x20) > 0) {
            ControlDispatcher.postDefault(this, event.getData());
            return false;
        }
        return true;
    }

    /**
     * Assigned in onFinishInflate from the view with id bottom_sheet; onEvent toggles it and it is
     * posted to the control bus so the expand button can read its state.
     */
    private BottomSheetBehavior<?> sheetBehavior;

    /**
     * Acts only on a change of visibility: showing registers the page listeners once, and hiding
     * unregisters them and clears the action views, so repeated launch callbacks with the same
     * target state do nothing.
     */
    private void updateVisibility() {
        if (ProcessRegistry.getInstance().hasDebugTarget()) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
                getAdapter().initPages();
            }
        } else {
            if (getVisibility() == VISIBLE) {
                setVisibility(INVISIBLE);
                getAdapter().releasePages();
                releaseChildren(this);
            }
        }
    }


    private BottomSheetViewPager getPager() {
        return findViewById(R.id.view_pager);
    }

    /**
     * Looked up on each call rather than cached; the cast holds because onFinishInflate installs a
     * DebugPagerAdapter on this pager.
     */
    private DebugPagerAdapter getAdapter() {
        return (DebugPagerAdapter) getPager().getAdapter();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        // Only Context is offered through Adaptable; any other class yields null.
        return (adapter.equals(Context.class)) ? (T) getContext() : null;
    }

    @Override
    public void onAdded(LaunchSpec launch) {
        updateVisibility();
    }

    @Override
    public void onActivated(LaunchSpec launch) {
        updateVisibility();
    }

    @Override
    public void onRemoved(LaunchSpec launch) {
        updateVisibility();
    }

    @Override
    public void onEvent(ControlEvent e) {
        // ExpandAction posts itself as the event value; a collapsed sheet opens to half height,
        // and any other state, fully expanded included, collapses it.
        if (e.getValue() instanceof ExpandAction) {
            sheetBehavior.setState((sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) ?
                    BottomSheetBehavior.STATE_HALF_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ViewPager pager = findViewById(R.id.view_pager);
        FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
        DebugPagerAdapter adapter = new DebugPagerAdapter(fm);
        pager.setAdapter(adapter);
        // The limit equals the page count, five, so the pager keeps every page instantiated
        // instead of only the neighbours of the current one.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                AppSettings.putInt(LAST_PAGE_KEY, position);
            }
        });
        // Restores the saved page, or page 0 when nothing is stored.
        pager.setCurrentItem(AppSettings.getInt(LAST_PAGE_KEY, 0));

        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        sheetBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.debug_sheet_peek_height));
        // The saved state is applied before the callback below is attached, so restoring it is
        // neither written back nor posted; the post at the end of this method covers the initial
        // icon.
        sheetBehavior.setState(AppSettings.getInt(STATE_KEY, BottomSheetBehavior.STATE_COLLAPSED));
        // The sheet cannot be hidden by the user; whether it shows at all is decided by
        // updateVisibility.
        sheetBehavior.setHideable(false);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Update the action icon manually
                ControlDispatcher.postPriority(DebugSheet.this, sheetBehavior);
                // Persists the state so the next inflation reopens the sheet the same way.
                AppSettings.putInt(STATE_KEY, newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        EventHub.postFlagged(this, 256);
        // Sends the starting sheet state to the expand button, since the callback only reports
        // later changes.
        ControlDispatcher.postPriority(this, sheetBehavior);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each visibility change, including those made by updateVisibility, posts the same flagged
        // event as the end of onFinishInflate.
        EventHub.postFlagged(this, 256);
    }

    @Override
    public void onThreadEvent(ThreadEvent event, ThreadInfo info) {
        // Each thread event gets filterEvent as its filter, so events with flag 0x20 are diverted
        // to the control bus instead of passing.
        event.setFilter(this::filterEvent);
    }

    /**
     * Holds one instance per page, the restored one after a recreation; only the current page is
     * resumed.
     */
    public static class DebugPagerAdapter extends FragmentPagerAdapter {

        /**
         * Created with the adapter, one per position in tab order; instantiateItem may replace
         * entries with restored fragments.
         */
        private final DebugPage[] pages = {
                new DebugTreePage(),
                new VariablesPage(),
                new RegistersPage(),
                new StatisticsPage(),
                new BreakpointsPage(),
        };

        public DebugPagerAdapter(FragmentManager fm) {
            // Only the page on screen is moved to resumed; the others are held at started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // Pages register their listeners as soon as the adapter exists, before the sheet has
            // checked for a debug target.
            initPages();
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position yet.
            return pages[position];
        }

        /**
         * After the activity is recreated, the fragment manager hands back the pages it restored
         * instead of the new ones; those take the new ones' place and listen instead of them.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DebugPage page = (DebugPage) super.instantiateItem(container, position);
            // Identity check: on first creation super returns the instance from getItem, so
            // nothing is swapped.
            if (page != pages[position]) {
                pages[position].unregisterListener();
                pages[position] = page;
                page.registerListener();
            }
            return page;
        }

        /**
         * Reverse of initPages, called when the sheet hides: unregisters every page and clears the
         * action views inside its view.
         */
        public void releasePages() {
            for (DebugPage page : pages) {
                page.unregisterListener();
                releaseChildren((ViewGroup) page.getView());
            }
        }

        public void initPages() {
            for (DebugPage page : pages) {
                page.registerListener();
            }
        }
    }
}
