/*
 * Collects predicates from every module except the one named "system", keeps those addIfVisible
 * accepts, sorts them by functor and shows one of three dialogs depending on how many remain. With
 * none it shows a notice, with exactly one a Call/Cancel prompt, and with two or more a checkable
 * list that gains a search box once there are enough entries. The list path stores listView,
 * adapter and dialog in fields, and both the adapter's filter and the list confirm handler read
 * them. Because of that, filtering can only happen after showCallDialog has built the list dialog.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.rennoro.xp.R;

import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologSystem;

import app.config.ProgramConfig;

/**
 * Lets the user pick a predicate as the goal. Confirm paths set the goal on config before calling
 * onConfirm; cancel and dismiss paths call onCancel.
 */
public abstract class CallPredicateDialog implements SearchView.OnQueryTextListener
{
	/**
	 * Holds the rows the ListView shows: a filtered copy of the outer predicates list. List
	 * positions therefore index items, not predicates.
	 */
	public class PredicateAdapter extends BaseAdapter
	{
		private final ArrayList<PrologPredicate> items = new ArrayList<>();

		public PredicateAdapter(List<PrologPredicate> predicates)
		{
			items.addAll(predicates);
		}

		/**
		 * Matches case-insensitively on the functor name as a substring; for example "app" keeps
		 * both "append" and "Apply". A null or empty query brings back the full list.
		 */
		public void filter(String text)
		{
			items.clear();
			
			if (TextUtils.isEmpty(text))
				items.addAll(predicates);
			else
				for(PrologPredicate p:predicates)
					if (p.getFunctor().getName().toLowerCase().contains(text.toLowerCase()))
						items.add(p);
			
			// Hides the Call button while no row matches, so it cannot be pressed with nothing to
			// pick.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
			// Checks the first row again after each filter, since the old checked position may now
			// point at another predicate or past the end.
			listView.setItemChecked(0, true);
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}
		
		@Override
		public PrologPredicate getItem(int position)
		{
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row and its ItemHolder from the view tag, so findViewById runs
			// only when a row is first inflated.
			ItemHolder holder;
			if (convertView == null)
			{
				convertView = inflater().inflate(R.layout.call_item, null);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			}
			else
				holder = (ItemHolder)convertView.getTag();
			
			holder.bind(items.get(position));
			return convertView;
		}

		public class ItemHolder
		{
			private final TextView label;

			public ItemHolder(View view)
			{
				label = view.findViewById(R.id.text_view);
			}

			public void bind(PrologPredicate predicate)
			{				
				label.setText(predicate.toString());
			}
		}
	}
	
	/**
	 * Master list that showCallDialog fills; the adapter filters from it and never changes it.
	 */
	private final List<PrologPredicate> predicates = new ArrayList<>();
	private final ProgramConfig config;
	private final PrologSystem system;
	private final Context context;
	
	private ListView listView;
	private PredicateAdapter adapter;
	private AlertDialog dialog;
	
	public CallPredicateDialog(Context context, ProgramConfig config, PrologSystem system)
	{
		this.context = context;
		this.config = config;
		this.system = system;
	}
	
	private LayoutInflater inflater()
	{
		return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps only predicates with bit 0x10 set in getFlags(). The return value is always 0
	 * and carries no meaning.
	 */
	private int addIfVisible(PrologPredicate p)
	{
		if ((p.getFlags()&0x10) != 0)
			predicates.add(p);
		return 0;
	}

	/**
	 * Sort order for the list: by functor, using its compareWith.
	 */
	private static int comparePredicates(PrologPredicate a, PrologPredicate b)
	{
		return a.getFunctor().compareWith(b.getFunctor());
	}
	
	private void onNoPredicatesOk(DialogInterface _d, int which)
	{
		onCancel();
	}
	
	private void onNoPredicatesDismiss(DialogInterface _d)
	{
		onCancel();
	}
	
	/**
	 * Reached only from the one-predicate prompt, so index 0 is the only entry.
	 */
	private void onSingleCallConfirmed(DialogInterface _d, int which)
	{
		config.setGoal(predicates.get(0).getGoalText());
		onConfirm();
	}
	
	private void onSingleCallCancelled(DialogInterface _d, int which)
	{
		onCancel();
	}
	
	private void onSingleCallDismiss(DialogInterface _d)
	{
		onCancel();
	}
	
	private void onListCallConfirmed(DialogInterface _d, int which)
	{
		// The checked position belongs to the adapter's filtered rows, so the item is read back
		// through the ListView rather than from predicates.
		int position = listView.getCheckedItemPosition();
		PrologPredicate p = (PrologPredicate)listView.getItemAtPosition(position);
		config.setGoal(p.getGoalText());
		onConfirm();
	}
	
	private void onListCallCancelled(DialogInterface _d, int which)
	{
		onCancel();
	}
	
	private void onListCallDismiss(DialogInterface _d)
	{
		onCancel();
	}
	
	protected abstract void onConfirm();
	protected abstract void onCancel();
	
	public void showCallDialog()
	{
		// The search box appears only from this many predicates up: 7 hides it, 8 shows it.
		int maxPreds = 8;
		for(PrologModule module:system.getModules())
			if (!module.getName().equals("system"))
				system.forEachPredicate(module, p -> addIfVisible(p));
		
		Collections.sort(predicates, (a,b) -> comparePredicates(a, b));

		if (predicates.size() == 0)
			new AlertDialog.Builder(context)
			.setMessage(R.string.no_predicates)
			.setPositiveButton(R.string.ok, (d,which) -> onNoPredicatesOk(d, which))
			.setOnCancelListener(d -> onNoPredicatesDismiss(d))
			.show();
		else if (predicates.size() == 1)
			new AlertDialog.Builder(context)
			.setMessage(String.format(context.getResources().getString(R.string.call_this), predicates.get(0).toString()))
			.setPositiveButton(R.string.call, (d,which) -> onSingleCallConfirmed(d, which))
			.setNegativeButton(R.string.cancel, (d,which) -> onSingleCallCancelled(d, which))
			.setOnCancelListener(d -> onSingleCallDismiss(d))
			.show();
		else
		{
			View contents = inflater().inflate(R.layout.call_list, null);
			SearchView search = contents.findViewById(R.id.search_view);
			search.setOnQueryTextListener(this);
			if (predicates.size() < maxPreds)
				search.setVisibility(View.GONE);
			
			listView = contents.findViewById(R.id.list_view);
			adapter = new PredicateAdapter(predicates);
			listView.setAdapter(adapter);
			// Pre-checks the first row so Call has a selection before the user taps anything.
			listView.setItemChecked(0, true);
			
			// setCancelable(false) means back presses and outside taps do not close this dialog;
			// the Call and Cancel buttons do. The dialog is kept so that filter can reach its
			// positive button.
			dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.call_predicate)
			.setView(contents)
			.setPositiveButton(R.string.call, (d,which) -> onListCallConfirmed(d, which))
			.setNegativeButton(R.string.cancel, (d,which) -> onListCallCancelled(d, which))
			.setOnCancelListener(d -> onListCallDismiss(d))
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Returning false leaves submit to SearchView's default handling; filtering already runs on
	 * each change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Refilters on every keystroke. Returning true marks the change as handled.
		adapter.filter(newText);
		
		return true;
	}
}
