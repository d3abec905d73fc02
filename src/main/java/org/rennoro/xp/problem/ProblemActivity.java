/*
 * Lists stored problems grouped by source location, filters them with a search query and lets a
 * double tap open the chosen source at the problem's position. Groups are ProblemSource items that
 * ask ProblemStore for the counts, severities and problems of one location under the current
 * filter. The list is built in onResume and dropped in onPause; every drop first saves the
 * selected row to AppSettings under TAG as "name::problemId", and every build restores it. A query
 * change reloads the list 350 ms after typing stops, and a reload follows the same save, drop,
 * build and restore path.
 */
package org.rennoro.xp.problem;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ActivityUtils;
import app.common.MessageUtils;
import app.common.NumberFormatter;
import app.common.TintUtils;
import app.debug.ui.ProcessRegistry;
import app.problems.Problem;
import app.problems.ProblemIcons;
import app.problems.ProblemStore;

import expandable.ExpandableAdapter;
import expandable.ExpandableItem;
import expandable.ExpandablePosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.source.FileSource;

import settings.AppSettings;

/**
 * onCreate must run before loadProblems, because it sets up recyclerView, the colors and the
 * gesture detector that the adapter and its holders read.
 */
public class ProblemActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    //region class
    private static final String TAG = "ProblemActivity";
    //endregion

    //region inner class
    public static class ProblemSource implements ExpandableItem {

        //region attributes
        private final String name;
        /**
         * Captured when the item is made and passed with name on every store query, so a source
         * keeps the filter of the load that created it.
         */
        private final String filter;
        /**
         * Filled from the store on the first getProblem call and kept afterwards, while
         * getChildCount still asks the store on each call.
         */
        private Problem[] problems;
        //endregion

        //region construction
        public ProblemSource(String name, String filter) {
            this.name = name;
            this.filter = filter;
        }
        //endregion

        //region methods
        private int indexOfProblem(long problemId) {
            // A linear scan in which the first problem with a matching id wins; the getProblem
            // calls load the cached array if it is still empty.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Problem problem = getProblem(i);
                if (problem.getId() == problemId) {
                    return i;
                }
            }
            // -1 means no loaded problem has that id, including the -1 stored when a group row was
            // selected.
            return -1;
        }

        @Override
        public int getChildCount() {
            return ProblemStore.countByLocationAndTask(name, filter);
        }

        public Problem getProblem(int n) {
            if (problems == null) {
                problems = ProblemStore.searchByLocationAndTask(name, filter);
            }
            return problems[n];
        }

        public String getName() {
            return name;
        }

        public int getStatus() {
            // The result indexes groupColors in bindSource, so it has to be 0, 1 or 2 for that
            // lookup to find a color.
            return ProblemStore.getMaxSeverity(name, filter);
        }
        //endregion
    }
    //endregion

    //region inner class
    private class ProblemAdapter extends ExpandableAdapter<ProblemAdapter.ProblemGroupHolder, ProblemAdapter.ProblemChildHolder> {

        //region construction
        public ProblemAdapter(ArrayList<? extends ExpandableItem> items) {
            super(items);
        }
        //endregion

        //region private methods
        private boolean onGroupTouch(View view, MotionEvent ev) {
            // Both handlers feed the activity's gesture detector, so a double tap on any row opens
            // the selected entry, and the detector's result decides whether the row's own handling
            // still sees the event.
            return gestureDetector.onTouchEvent(ev);
        }

        private boolean onChildTouch(View view, MotionEvent ev) {
            return gestureDetector.onTouchEvent(ev);
        }
        //endregion

        //region methods
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindChildViewHolder(ProblemChildHolder viewHolder,
                                          int groupPosition,
                                          ExpandableItem group,
                                          int childPosition) {
            ProblemSource source = (ProblemSource) group;
            viewHolder.bindProblem(source, childPosition);
            // Set on every bind, replacing whatever listener a recycled view already had.
            viewHolder.itemView.setOnTouchListener((View v, MotionEvent ev) -> {
                return onChildTouch(v, ev);
            });
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindGroupViewHolder(ProblemGroupHolder viewHolder,
                                          int groupPosition,
                                          ExpandableItem group) {
            ProblemSource source = (ProblemSource) group;
            viewHolder.bindSource(source);
            viewHolder.itemView.setOnTouchListener((View v, MotionEvent ev) -> {
                return onGroupTouch(v, ev);
            });
        }

        @Override
        public ProblemChildHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.problem_item_child, parent, false);
            // ProblemActivity.this supplies the themed context for the highlight background.
            ViewCompat.setBackground(view, TintUtils.createHighlightDrawable(ProblemActivity.this));
            return new ProblemChildHolder(view);
        }

        @Override
        public ProblemGroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.problem_item_group, parent, false);
            ViewCompat.setBackground(view, TintUtils.createHighlightDrawable(ProblemActivity.this));
            return new ProblemGroupHolder(view);
        }
        //endregion

        //region child view holder
        public class ProblemChildHolder extends ExpandableAdapter<?, ?>.ChildViewHolder {

            //region attributes
            private final TextView textView;
            //endregion

            //region construction
            public ProblemChildHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text_view);
            }
            //endregion

            //region private methods
            private Problem findTaskBegin(ProblemSource group, String description) {
                // Every "task_end" in the text becomes "task_begin", and the first problem whose
                // description matches exactly is the begin entry; null means no duration is shown.
                String beginDesc = description.replace("task_end", "task_begin");
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    Problem p = group.getProblem(i);
                    if (p.getDescription().equals(beginDesc)) {
                        return p;
                    }
                }
                return null;
            }
            //endregion

            //region methods
            @SuppressLint("SimpleDateFormat")
            public void bindProblem(ProblemSource group, int childPosition) {
                Problem p = group.getProblem(childPosition);
                String desc = p.getDescription();
                if (desc.startsWith("task_begin")) {
                    // hh is the 12-hour clock and aa the AM/PM marker; the format follows the
                    // default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("[MMM dd, yyyy hh:mm:ss aa]");
                    desc = desc + ' ' + sdf.format(p.getTimestamp());
                } else if (desc.startsWith("task_end")) {
                    // End entries show the time since the matching begin entry: a begin at 1000 ms
                    // and an end at 3500 ms give 2500, formatted by NumberFormatter inside "[...
                    // ms]". With no begin entry found, the description stays unchanged.
                    Problem begin = findTaskBegin(group, desc);
                    if (begin != null) {
                        long beginTicks = begin.getTimestamp().getTime();
                        long endTicks = p.getTimestamp().getTime();
                        desc = desc + ' ' + String.format("[%s ms]", NumberFormatter.formatLong(endTicks - beginTicks));
                    }
                }
                textView.setText(desc);
                textView.setTextColor(textPrimary);

                int severity = p.getSeverity();
                // Severity picks both the icon and its color; groupColors has three entries, so
                // the valid severities are 0 to 2.
                int iconId = ProblemIcons.severityIconsBlack[severity];
                TintUtils.setStartDrawableWithColor(
                        textView, iconId, groupColors[severity]);
            }
            //endregion
        }
        //endregion

        //region group view holder
        public class ProblemGroupHolder extends ExpandableAdapter<?, ?>.GroupViewHolder {

            //region attributes
            private final TextView textView;
            private final ImageView imageView;
            //endregion

            //region construction
            public ProblemGroupHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text_view);
                imageView = itemView.findViewById(R.id.image_view);
                setIndicator(imageView);
            }
            //endregion

            //region methods
            public void bindSource(ProblemSource group) {
                textView.setText(group.getName());
                textView.setTextColor(textPrimary);

                int severity = group.getStatus();
                TintUtils.setStartDrawableWithColor(
                        textView, R.drawable.source_open, groupColors[severity]);
                // Only the indicator image takes the secondary color; the text stays primary, and
                // its icon takes the color of the group's highest severity.
                ImageViewCompat.setImageTintList(imageView, textSecondary);
            }
            //endregion
        }
        //endregion
    }
    //endregion

    //region attributes
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so that removeCallbacks in onQueryTextChange can cancel a pending
     * reload before a new one is posted.
     */
    private final Runnable refreshRunnable = () -> {
        reload();
    };
    private RecyclerView recyclerView;
    private ProblemAdapter adapter;
    private GestureDetector gestureDetector;
    /**
     * Empty until the user types; every location lookup and every ProblemSource made by
     * loadProblems uses the current value.
     */
    private String filter = "";
    private ColorStateList textPrimary;
    private ColorStateList textSecondary;
    /**
     * Indexed by severity: 0 blue, 1 amber, 2 red.
     */
    private int[] groupColors;
    //endregion

    //region private methods
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The home button navigates up to MainActivity.
        NavUtils.navigateUpTo(this, intent);
    }

    private void restoreSelection() {
        // With no groups there is nothing to select, and the search below needs at least one
        // group.
        if (adapter.flatState.groups.isEmpty()) {
            return;
        }
        // The setting holds "name::problemId". An empty setting, or a name containing "::", gives
        // a field count other than 2 and nothing is restored.
        String[] fields = AppSettings.getString(TAG).split("::");
        if (fields.length != 2) {
            return;
        }
        String name = fields[0];
        // parseLong throws NumberFormatException if the second field is not a number.
        long problemId = Long.parseLong(fields[1]);
        // binarySearch needs flatState.groups sorted by name in the same order compareSources
        // uses; the probe ProblemSource carries the name it compares on.
        int index = Collections.binarySearch(
                adapter.flatState.groups, new ProblemSource(name, filter), (first, second) -> {
                    return compareSources(first, second);
                });
        if (index < 0) {
            // A missing name yields the insertion point, so the next group by name is used: a
            // saved "b" with groups a and c returns -2, which becomes index 1, group c.
            index = -index - 1;
        }
        // An insertion point past the last group selects nothing.
        if (index < adapter.flatState.groups.size()) {
            int groupPosition = adapter.flatState.getGroupFlatOffset(index);
            adapter.setSelectedPosition(groupPosition);
            // The group row is selected first, so if the saved problem is no longer in that group,
            // the group stays selected.
            int problemIndex = ((ProblemSource) adapter.flatState.groups.get(index)).indexOfProblem(problemId);
            if (problemIndex >= 0) {
                // The group is opened before its child's flat position is asked for; a negative
                // position is skipped.
                adapter.toggleGroup(index);
                int entryPosition = adapter.flatState.getFlatPosition(index, problemIndex);
                if (entryPosition >= 0) {
                    adapter.setSelectedPosition(entryPosition);
                }
            }
        }
    }

    private void saveCurrentSelection() {
        int flatPosition = adapter.getSelectedPosition();
        // No selection (negative) or a position past the current rows leaves the saved value as it
        // was.
        if (flatPosition < 0 || flatPosition >= adapter.getItemCount()) {
            return;
        }
        ExpandablePosition position = adapter.flatState.getExpandablePosition(flatPosition);
        ProblemSource group = (ProblemSource) adapter.flatState.groups.get(position.groupPos);
        // Type 1 marks a child row; a selected group row is stored with problem id -1.
        long problemId = position.type == 1 ?
                group.getProblem(position.childPos).getId() :
                -1;
        storeSelection(group.getName(), problemId);
    }

    //endregion

    //region methods
    public static void storeSelection(String groupName, long problemId) {
        // For example, group src/a.pl with problem 42 is stored as "src/a.pl::42".
        String selection = groupName + "::" + problemId;
        AppSettings.putString(TAG, selection);
    }

    private void clearList() {
        // The save has to come first because it reads the selection from the adapter that is about
        // to be detached.
        saveCurrentSelection();
        recyclerView.setAdapter(null);
    }

    private void loadProblems() {
        // One group per location that has problems under the filter, in the store's order; the
        // binary search in restoreSelection relies on that order being by name.
        String[] locations = ProblemStore.getLocationsByTask(filter);
        ArrayList<ProblemSource> sourceList = new ArrayList<>(locations.length);
        for (String location : locations) {
            ProblemSource source = new ProblemSource(location, filter);
            sourceList.add(source);
        }
        adapter = new ProblemAdapter(sourceList);
        recyclerView.setAdapter(adapter);
        // The restore runs after setAdapter, so the positions it selects belong to the new
        // adapter.
        restoreSelection();
    }

    private void reload() {
        clearList();
        loadProblems();
    }

    private static int compareSources(ExpandableItem a, ExpandableItem b) {
        return ((ProblemSource) a).getName().compareTo(((ProblemSource) b).getName());
    }

    private void clearAll() {
        ProblemStore store = ProblemStore.getInstance();
        // deleteAll returns how many problems were removed, and that count picks the singular or
        // the plural string in the message.
        int cleared = store.deleteAll();
        ActivityUtils.navigateUpTo(this, MainActivity.class);
        MessageUtils.showCountMessage(this, R.string.problem_cleared,
                cleared,
                R.string.problem_plural,
                R.string.problem_singular);
    }

    private void openSelected() {
        int flatPosition = adapter.getSelectedPosition();
        // A negative selection means no row is chosen, and nothing happens.
        if (flatPosition >= 0) {
            ExpandablePosition p = adapter.flatState.getExpandablePosition(flatPosition);
            ProblemSource source = (ProblemSource) adapter.flatState.groups.get(p.groupPos);
            // The location is registered as a FileSource for both row kinds, so a double tap on a
            // group opens the file without setting a position.
            ProcessRegistry.getInstance().addConfig(new FileSource(source.getName()));
            if (p.type == 1) {
                Problem problem = source.getProblem(p.childPos);
                int charStart = problem.getCharStart();
                int charEnd = problem.getCharEnd();
                int offset = (charStart < 0 && charEnd < 0) ? problem.getLineNumber() - 1 : charStart;
                // A start without an end puts the caret there; an end of -1 would mean a line.
                int end = (charStart >= 0 && charEnd < 0) ? charStart : charEnd;
                AppSettings.getInstance().setSourcePosition(problem.getLocation(), offset, end, -1, -1);
            }
            ActivityUtils.navigateUpTo(this, MainActivity.class);
        }
    }
    //endregion

    //region search query listener
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to the SearchView's default handling; filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        filter = query;
        handler.removeCallbacks(refreshRunnable);
        // Typing "abc" quickly cancels the first two posts, so one reload runs 350 ms after the
        // last keystroke.
        handler.postDelayed(refreshRunnable, 350L);
        return true;
    }
    //endregion

    //region activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(AppSettings.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        // The app's themes have no window action bar; the layout's toolbar is the bar.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // Throws if no support action bar was set; the up arrow arrives as android.R.id.home.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        textPrimary = TintUtils.createIconColorStateList(this, android.R.attr.textColorPrimary);
        textSecondary = TintUtils.createIconColorStateList(this, android.R.attr.textColorSecondary);
        groupColors = new int[]{
                ContextCompat.getColor(this, R.color.blue_500),
                ContextCompat.getColor(this, R.color.amber_600),
                ContextCompat.getColor(this, R.color.red_500),
        };
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only double taps are handled here; other gestures keep the SimpleOnGestureListener
        // defaults, which return false.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                openSelected();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.problem_menu, menu);
        // The activity listens to the search field, so each change in its text updates filter.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            openMain();
        } else if (itemId == R.id.action_clear_all) {
            clearAll();
        }
        // super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Dropping the list here saves the selection and detaches the adapter; onResume rebuilds
        // from the store, so problems added while the activity was paused appear.
        clearList();
        super.onPause();
    }

    @Override
    protected void onResume() {
        loadProblems();
        super.onResume();
    }
    //endregion
}
