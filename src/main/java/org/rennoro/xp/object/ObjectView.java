/*
 * Shows the modules of a Prolog system as an expandable list, with each module a group and its
 * predicates as the child rows, and relays menu and touch input for the launch it is attached to.
 * attach must run first: it stores the LaunchSpec, takes the PrologSystem from the launch's
 * solver, sorts the modules by name, keeps only those with predicates and installs a ModuleAdapter
 * on the recycler view. The adapter builds each row's text as a Prolog term through that same
 * system. The close and run menu actions both work on the stored launch through the shared
 * ProcessRegistry.
 */
package org.rennoro.xp.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.TintUtils;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import app.resource.ResourceUtils;

import expandable.ExpandableAdapter;
import expandable.ExpandableItem;
import expandable.ExpandablePosition;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennoro.xp.R;

import prolog.PrologFunctor;
import prolog.PrologClause;
import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologSystem;
import prolog.PrologTerm;

import solver.PrologSolver;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

/**
 * Implements MenuFeature so a host can attach it to a launch, inflate R.menu.object_menu and route
 * menu ids and gestures to it; the pause, resume, preference and command callbacks do nothing
 * here.
 */
public class ObjectView extends FrameLayout implements MenuFeature {

    //region inner classes
    private static class ModuleAdapter extends ExpandableAdapter<ModuleAdapter.ModuleGroupHolder, ModuleAdapter.ModuleChildHolder> {

        //region attributes
        private final Context context;
        /**
         * Used by both holder classes to build the terms whose text fills each row.
         */
        private final PrologSystem system;
        /**
         * Both colors are resolved once from theme attributes and shared by every row this adapter
         * binds.
         */
        private final ColorStateList primaryColor;
        private final ColorStateList secondaryColor;
        //endregion

        //region construction
        public ModuleAdapter(Context context, ArrayList<? extends ExpandableItem> items, PrologSystem system) {
            super(items);
            this.context = context;
            this.system = system;
            primaryColor = TintUtils.createIconColorStateList(context, android.R.attr.textColorPrimary);
            secondaryColor = TintUtils.createIconColorStateList(context, android.R.attr.textColorSecondary);
            // The first group starts expanded, so when modules are present the first module's
            // predicates show without a tap; an empty list skips this index.
            if (items.size() > 0) {
                flatState.expanded[0] = true;
            }
        }

        //endregion

        //region methods
        @Override
        public int getItemViewType(int flatPosition) {
            // The flat position is mapped back to a group or child through flatState, and its type
            // decides which holder kind the base adapter creates and binds.
            ExpandablePosition p = flatState.getExpandablePosition(flatPosition);
            return p.type;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindChildViewHolder(ModuleChildHolder viewHolder,
                                          int flatPosition,
                                          ExpandableItem group,
                                          int childPosition) {
            // The cast holds because attach builds the item list from ModuleItem only;
            // childPosition indexes that item's sorted predicate array.
            ModuleItem item = (ModuleItem) group;
            viewHolder.bindPredicate(item, childPosition);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindGroupViewHolder(ModuleGroupHolder viewHolder,
                                          int flatPosition,
                                          ExpandableItem group) {
            ModuleItem item = (ModuleItem) group;
            viewHolder.bindModuleGroup(item);
        }

        @Override
        public ModuleChildHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.object_item_child, parent, false);
            // Child and group rows get the same kind of highlight background, each row its own
            // drawable from TintUtils.
            ViewCompat.setBackground(view, TintUtils.createHighlightDrawable(context));
            return new ModuleChildHolder(view);
        }

        @Override
        public ModuleGroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.object_item_group, parent, false);
            ViewCompat.setBackground(view, TintUtils.createHighlightDrawable(context));
            return new ModuleGroupHolder(view);
        }
        //endregion

        //region child holder
        public class ModuleChildHolder extends ExpandableAdapter<?, ?>.ChildViewHolder {

            //region attributes
            private final TextView textView;
            //endregion

            //region construction
            public ModuleChildHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text_view);
            }

            //endregion

            //region methods
            public void bindPredicate(ModuleItem item, int childPosition) {
                // print the predicate info line
                PrologPredicate predicate = item.getPredicate(childPosition);
                // Each clause is turned into an atom of its resolved display name, in array order,
                // so clauseNames has exactly one entry per clause; a predicate with no clauses
                // gives a zero-length array.
                PrologClause[] clauses = predicate.getSourceFiles();

                PrologTerm[] clauseNames = new PrologTerm[clauses.length];
                for (int i = 0; i < clauses.length; i++) {
                    String clause = ResourceUtils.resolveDisplayName(clauses[i].getName());
                    clauseNames[i] = system.newTerm().makeAtom(clause);
                }

                // The row reads as predicate(Name/Arity, ClauseCount, CodeSize, ClauseNames);
                // a predicate foo with arity 2 starts "predicate(foo/2, ...".
                PrologTerm[] args = {
                        system.newTerm("/", new PrologTerm[]{
                                system.newTerm().makeAtom(
                                        predicate.getFunctor().getName()),
                                system.newTerm(predicate.getFunctor().getArity())}),
                        system.newTerm(predicate.getClauseCount()),
                        system.newTerm(predicate.getCodeSize()),
                        system.newTerm(clauseNames)};
                // The row text is whatever getText prints for this compound term, not a string
                // assembled here.
                PrologTerm term = system.newTerm("predicate", args);
                textView.setText(term.getText());
                textView.setTextColor(primaryColor);
                // Group rows make the same call, so both row kinds carry a start drawable with the
                // secondary tint.
                TintUtils.setStartDrawableWithTint(textView, R.drawable.blank, secondaryColor);
            }
            //endregion
        }
        //endregion

        //region group holder
        public class ModuleGroupHolder extends ExpandableAdapter<?, ?>.GroupViewHolder {

            //region attributes
            private final TextView textView;
            //endregion

            //region construction
            public ModuleGroupHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text_view);
                ImageView imageView = itemView.findViewById(R.id.image_view);
                // The indicator is tinted once at creation because its color does not depend on
                // the module; setIndicator hands the image to the base group holder.
                ImageViewCompat.setImageTintList(imageView, secondaryColor);
                setIndicator(imageView);
            }
            //endregion

            //region methods
            public void bindModuleGroup(ModuleItem group) {
                // The module name is wrapped in single quotes before being passed as text, and the
                // second argument is the predicate count, which makes ModuleItem load and sort its
                // predicates on first use.
                PrologTerm term = system.newTerm("module", new PrologTerm[]{
                        system.newTerm("'" + group.module.getName() + "'"),
                        system.newTerm(group.getChildCount()),
                });
                textView.setText(term.getText());
                textView.setTextColor(primaryColor);
                TintUtils.setStartDrawableWithTint(textView, R.drawable.blank, secondaryColor);
            }
            //endregion

        }
        //endregion
    }
    //endregion

    //region inner classes
    public static class ModuleItem implements ExpandableItem {

        //region attributes
        private final PrologModule module;
        /**
         * Null until first asked for, then holds the module's predicates in sorted order for the
         * life of this item, so predicates the module gains afterwards are not listed.
         */
        private PrologPredicate[] modulePredicates;
        //endregion

        //region construction
        public ModuleItem(PrologModule module) {
            this.module = module;
        }
        //endregion

        //region methods
        private void ensurePredicates() {
            // getChildCount and getPredicate both go through here, so they share one sorted array
            // and the module is queried only once.
            if (modulePredicates == null) {
                modulePredicates = module.getPredicates();
                // Sorted by atom with PrologFunctor.compareWith; getPredicate indexes this order, so
                // child rows follow it.
                Arrays.sort(modulePredicates,
                        (PrologPredicate x, PrologPredicate y) -> {
                            return comparePredicates(x, y);
                        });
            }
        }

        /**
         * Order is decided by the functors alone; nothing else about the predicates is compared.
         */
        private static int comparePredicates(PrologPredicate p1, PrologPredicate p2) {
            PrologFunctor f1 = p1.getFunctor();
            PrologFunctor f2 = p2.getFunctor();
            return f1.compareWith(f2);
        }

        @Override
        public int getChildCount() {
            ensurePredicates();
            return modulePredicates.length;
        }

        public PrologPredicate getPredicate(int index) {
            ensurePredicates();
            // index must be below getChildCount; the array's own bounds check is the only check.
            return modulePredicates[index];
        }
        //endregion
    }
    //endregion

    //region private methods
    private static int compareByName(PrologModule a, PrologModule b) {
        // Plain String.compareTo, so the order is case-sensitive by UTF-16 code unit: "Zeta" sorts
        // before "alpha".
        return a.getName().compareTo(b.getName());
    }

    private boolean handleTouch(View view, MotionEvent ev) {
        // setExtGestureListener assigns gestureDetector before it installs the listener that calls
        // this, so the detector is non-null on this path.
        return gestureDetector.onTouchEvent(ev);
    }

    private void closeLaunch() {
        // Needs attach to have run so that launch is set; the registry stops that launch's process
        // and removes it.
        LaunchSpec launch = getLaunch();
        ProcessRegistry.getInstance().stopAndRemove(launch);
    }

    private void runLaunch() {
        LaunchSpec launch = getLaunch();
        // The descriptor summary is the key into ConfigTable; findOrCreate returns the existing
        // config for it or a new one, and that config is launched.
        String location = launch.getDescriptor().getSummary();
        ProgramConfig config = ConfigTable.findOrCreate(location);
        ProcessRegistry.getInstance().launchDefault(getContext(), config, true);
    }
    //endregion

    //region attributes
    private LaunchSpec launch;
    private GestureDetectorCompat gestureDetector;
    //endregion

    //region construction
    public ObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    //region methods
    @Override
    public void prepareMenu(Menu menu) {
    }

    @Override
    public void attach(Context context, LaunchSpec launch) {
        this.launch = launch;
        // The cast assumes a PrologSolver; a launch with any other solver type throws
        // ClassCastException here.
        PrologSolver solver = (PrologSolver) launch.getSolver();
        PrologSystem system = solver.getSystem();
        PrologModule[] modules = system.getModules();
        // Because of this sort, the group expanded and selected first is the alphabetically first
        // module that has predicates.
        Arrays.sort(modules, (p, q) -> compareByName(p, q));
        ArrayList<ObjectView.ModuleItem> moduleList = new ArrayList<>(modules.length);
        for (PrologModule module : modules) {
            // Only modules with at least one predicate get a group.
            if (module.getPredicateCount() > 0) {
                ModuleItem item = new ModuleItem(module);
                moduleList.add(item);
            }
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The Context passed to attach, not getContext, backs the adapter's colors and highlight
        // drawables.
        ModuleAdapter adapter = new ModuleAdapter(context, moduleList, system);
        recyclerView.setAdapter(adapter);
        if (moduleList.size() > 0) {
            // Flat position 0 is the first group row, so the expanded first module is also the
            // selected one; with no modules there is no row to select.
            adapter.setSelectedPosition(0);
        }
    }

    @Override
    public LaunchSpec getLaunch() {
        return launch;
    }

    @Override
    public int getMenuResource() {
        return R.menu.object_menu;
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Both handled ids return true; any other id returns false so the caller can handle it.
        if (itemId == R.id.action_close) {
            closeLaunch();
            return true;
        }
        if (itemId == R.id.action_run) {
            runLaunch();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCommand(int requestCode, String path) {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        // Each call replaces any earlier detector, and the touch listener returns the detector's
        // result, so an event the detector consumes skips the RecyclerView's own touch handling.
        gestureDetector = new GestureDetectorCompat(getContext(), listener);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setOnTouchListener((v, ev) -> {
            return handleTouch(v, ev);
        });
    }
    //endregion
}
