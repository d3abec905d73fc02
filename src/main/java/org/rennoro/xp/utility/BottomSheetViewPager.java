package org.rennoro.xp.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager inside a bottom sheet. The sheet's behavior scrolls with the first nested-scrolling
 * view it finds, so only the current page keeps nested scrolling on; after a page change the sheet
 * is laid out again to find it.
 */
public class BottomSheetViewPager extends ViewPager {

    public BottomSheetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateScrollingChild();
            }
        });
    }

    private void updateScrollingChild() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View page = adapter.getItem(i).getView();
            if (page != null)
                setNestedScrolling(page, i == getCurrentItem());
        }
        View sheet = (View) getParent();
        sheet.requestLayout();
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        ViewCompat.setNestedScrollingEnabled(view, enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setNestedScrolling(group.getChildAt(i), enabled);
        }
    }
}
