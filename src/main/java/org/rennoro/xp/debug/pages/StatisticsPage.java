/*
 * Shows two expandable groups of statistics, engine and database, for the thread of the current
 * debug selection. refreshContent follows the selection's thread through setThread, which moves
 * this page's engine listener from the old thread's handle to the new one, then pulls fresh
 * statistics into each group. Control events that resolve to a thread, and every engine step,
 * schedule that refresh. registerListener only joins the control bus; the engine listener is
 * attached at refresh time and detached in unregisterListener by setThread(null).
 */
package org.rennoro.xp.debug.pages;

import expandable.ExpandableAdapter;
import expandable.ExpandableItem;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.debug.core.ControlEvent;
import app.debug.core.ControlListener;
import app.debug.core.EventHub;

import app.debug.api.DebugThread;

import java.util.ArrayList;
import java.util.List;

import org.rennoro.xp.R;

import prolog.PrologEngine;
import prolog.PrologStatistic;

import app.debug.model.DebugElement;

public class StatisticsPage extends DebugPage implements ControlListener, PrologEngine.EngineListener
{
    /**
     * Thread whose engine handle has this page registered as a listener; null when none is.
     */
    private DebugThread thread;

    public StatisticsPage () { }

    /**
     * Does nothing when the thread is unchanged, so the listener is never added twice. Otherwise
     * it detaches from the old handle before attaching to the new one; either may be null.
     */
    private void setThread (DebugThread newThread)
    {
        if (thread != newThread)
        {
            if (thread != null)
                thread.getHandle().removeListener(this);

            thread = newThread;

            if (thread != null)
                thread.getHandle().addListener(this);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.debug_page_statistics, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        TextView headerText = view.findViewById(R.id.text_view);
        setHeader(headerText, R.drawable.debug_statistics);

        // The groups are built in engine, database order, but refreshContent tells them apart by
        // iconRes rather than by index.
        List<StatisticGroup> groups = new ArrayList<>(2);
        groups.add(new StatisticGroup(getContext().getString(R.string.engine), R.drawable.engine));
        groups.add(new StatisticGroup(getContext().getString(R.string.database), R.drawable.database));

        ExpandableAdapter adapter = new StatisticAdapter(getContext(), groups);
        // Both groups start expanded by writing straight into the adapter's expanded flags,
        // indexed by group, before it is attached.
        boolean[] expanded = adapter.flatState.expanded;
        expanded[1] = true;
        expanded[0] = true;

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void refreshContent (View view)
    {
        // When the selection has no thread, the listener is detached and the rows keep their last
        // values.
        setThread(currentSelection().getThread());

        if (thread != null)
        {
            StatisticAdapter adapter = (StatisticAdapter) adapterOf(view);

            for (int i = 0; i < adapter.flatState.groups.size(); ++i)
            {
                StatisticGroup group = (StatisticGroup) adapter.flatState.groups.get(i);

                // The group with the engine icon reads the handle's own statistics; the other
                // group reads its database's statistics.
                group.updateStatistics(adapter, i, group.iconRes == R.drawable.engine
                    ? thread.getHandle().getStatistics()
                    : thread.getHandle().getDatabase().getStatistics());
            }
        }
    }

    @Override
    public void onEvent (ControlEvent controlEvent)
    {
        // Any control event whose value resolves to a thread triggers a refresh; unlike the tree
        // page, events this page posted are not filtered out.
        if (DebugElement.toThread(controlEvent.getValue()) != null) scheduleRefresh();
    }

    @Override
    public int handleStep (PrologEngine engine, int frameFlags)
    {
        // A refresh is scheduled on every engine step while this page is listening.
        scheduleRefresh();
        return 0;
    }

    @Override
    public int handleRetry (PrologEngine engine, int retryFlags)
    {
        return 1;
    }

    @Override
    public void unregisterListener ()
    {
        EventHub.getControlBus().removeListener(this);
        setThread(null);
    }

    @Override
    public void registerListener ()
    {
        EventHub.getControlBus().addListener(this);
    }

    /**
     * Group rows show a title and icon; child rows read the group's statistics array by child
     * index, whose length sets the child count.
     */
    public static class StatisticAdapter extends ExpandableAdapter<StatisticAdapter.StatisticGroupViewHolder, StatisticAdapter.StatisticViewHolder>
    {
        private final LayoutInflater inflater;

        public StatisticAdapter (Context context, List<? extends ExpandableItem> groups)
        {
            super(groups);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public StatisticGroupViewHolder onCreateGroupViewHolder (ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.debug_item_group, parent, false);
            return new StatisticGroupViewHolder(view);
        }

        @Override
        public StatisticViewHolder onCreateChildViewHolder (ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.debug_item_statistic, parent, false);
            return new StatisticViewHolder(view);
        }

        @Override
        public void onBindGroupViewHolder (StatisticGroupViewHolder holder, int flatPosition, ExpandableItem group)
        {
            holder.bindGroup((StatisticGroup) group);
        }

        @Override
        public void onBindChildViewHolder (StatisticViewHolder holder, int flatPosition, ExpandableItem group, int childIndex)
        {
            StatisticGroup current = (StatisticGroup) group;
            // childIndex stays below statistics.length because getChildCount reports that length.
            PrologStatistic statistic = current.statistics[childIndex];
            holder.bindStatistic(statistic);
        }

        public class StatisticGroupViewHolder extends ExpandableAdapter<?, ?>.GroupViewHolder
        {
            private final TextView titleView;

            public StatisticGroupViewHolder (View itemView)
            {
                super(itemView);

                this.titleView = itemView.findViewById(R.id.text_view);
                setIndicator(itemView.findViewById(R.id.image_view));
            }

            public void bindGroup (StatisticGroup group)
            {
                titleView.setText(group.title);
                setHeader(titleView, group.iconRes);
            }
        }

        public class StatisticViewHolder extends ExpandableAdapter<?, ?>.ChildViewHolder
        {
            private final TextView nameView, valueView;

            public StatisticViewHolder (View itemView)
            {
                super(itemView);

                this.nameView = itemView.findViewById(R.id.text_view_name);
                this.valueView = itemView.findViewById(R.id.text_view_value);
                setHeader(nameView, R.drawable.debug_statistic);
            }

            public void bindStatistic (PrologStatistic statistic)
            {
                nameView.setText(statistic.getName());
                // The value is shown through toString, the same text updateStatistics compares to
                // decide whether a row changed.
                valueView.setText(statistic.getValue().toString());
            }
        }
    }

    /**
     * The icon resource serves both as the header icon and as the key refreshContent uses to
     * choose the engine or database source.
     */
    public static class StatisticGroup implements ExpandableItem
    {
        protected String title;
        protected int iconRes;
        /**
         * Starts empty, so the group has no children and the length check works before the first
         * refresh.
         */
        protected PrologStatistic[] statistics = new PrologStatistic[0];

        public StatisticGroup (String title, int iconRes)
        {
            this.title = title;
            this.iconRes = iconRes;
        }

        @Override
        public int getChildCount ()
        {
            return statistics.length;
        }

        // Replaces the whole list on size change, otherwise refreshes only rows whose value text differs
        public void updateStatistics (StatisticAdapter adapter, int groupIndex, PrologStatistic[] freshStatistics)
        {
            // A length change shifts the flat positions of every later row, e.g. engine growing
            // from 0 to 5 rows moves all database rows down 5, so the whole adapter is notified.
            if (freshStatistics.length != statistics.length)
            {
                // The fresh array itself is kept, and later per-row updates overwrite its slots in
                // place.
                statistics = freshStatistics;
                adapter.notifyDataSetChanged();
            }
            else for (int i = 0; i < freshStatistics.length; ++i)
            {
                // Rows are compared by value text, so a value whose text is unchanged is not
                // replaced; a changed row is notified at the flat position of this group index and
                // child index.
                if (!statistics[i].getValue().toString().equals(freshStatistics[i].getValue().toString()))
                {
                    statistics[i] = freshStatistics[i];
                    adapter.notifyItemChanged(adapter.flatState.getFlatPosition(groupIndex, i));
                }
            }
        }
    }
}
