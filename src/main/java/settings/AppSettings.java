package settings;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;
import org.rennoro.xp.process.KeyValueEntry;
import org.rennoro.xp.source.ViewState;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import app.config.ProgramConfig;
import app.resource.LifecycleListener;

/**
 * The app's settings, kept in the default SharedPreferences that the settings screen edits, with
 * the recent lists and the saved view states of the sources.
 */
public class AppSettings implements LifecycleListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/** The debugger options the settings screen edits; the text form is a Prolog list. */
	public static class Options
	{
		public boolean stopPrevious;
		public boolean debugSelectedModules;
		public int leash;

		@Override
		public String toString()
		{
			return "[stop_previous(" + stopPrevious + "),debug_selected_modules(" + debugSelectedModules
				+ "),leash(" + leash + ")]";
		}
	}

	public static class PrologOptions
	{
		/** The options handed to ensure_loaded for the program's files. */
		public int loadMode;
	}

	/**
	 * A persisted list: {@link #toArray()} gives an array of the element type, and a removal is
	 * saved at once.
	 */
	public static class RecentList<E extends RecentEntry> extends ArrayList<E>
	{
		private final Class<E> type;
		private final String key;

		RecentList(Class<E> type, String key)
		{
			this.type = type;
			this.key = key;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object[] toArray()
		{
			return toArray((E[]) Array.newInstance(type, 0));
		}

		@Override
		public boolean remove(Object o)
		{
			boolean removed = super.remove(o);
			save();
			return removed;
		}

		/** Puts the entry first, dropping an entry with the same key and the oldest past the cap. */
		void addFirst(E entry)
		{
			for (int i = size() - 1; i >= 0; i--)
				if (get(i).getKey().equals(entry.getKey()))
					super.remove(i);
			add(0, entry);
			while (size() > MAX_RECENTS)
				super.remove(size() - 1);
			save();
		}

		E find(String key)
		{
			for (E entry : this)
				if (entry.getKey().equals(key))
					return entry;
			return null;
		}

		void load()
		{
			clear();
			try
			{
				JSONArray array = new JSONArray(getString(key).isEmpty() ? "[]" : getString(key));
				for (int i = 0; i < array.length(); i++)
				{
					E entry = type.newInstance();
					if (entry.parse(array.getString(i)))
						add(entry);
				}
			}
			catch (JSONException | ReflectiveOperationException e)
			{
				clear();
			}
		}

		void save()
		{
			if (!instance.updatesEnabled)
				return;
			JSONArray array = new JSONArray();
			for (E entry : this)
				array.put(entry.serialize());
			putString(key, array.toString());
		}
	}

	/** The sources' saved selections and scroll positions, the latest first. */
	public static class ViewStates extends RecentList<ViewState>
	{
		ViewStates()
		{
			super(ViewState.class, "recentSources");
		}

		/** A negative selectionEnd means that selectionStart is a line index. */
		public void saveViewState(String location, int selectionStart, int selectionEnd, int scrollX, int scrollY)
		{
			ViewState state = find(location);
			if (state == null)
			{
				state = new ViewState();
				state.setLocation(location);
			}
			state.setSelection(selectionStart, selectionEnd);
			state.setScroll(scrollX, scrollY);
			addFirst(state);
		}

		public ViewState findViewState(String location)
		{
			return find(location);
		}
	}

	private static final int MAX_RECENTS = 10;

	public static final AppSettings instance = new AppSettings();
	public static final Options options = new Options();
	public static final PrologOptions prologOptions = new PrologOptions();
	public static boolean contextFeatureEnabled;

	private final ViewStates viewStates = new ViewStates();
	private final RecentList<KeyValueEntry> recentRuns = new RecentList<>(KeyValueEntry.class, "recentRuns");
	private boolean updatesEnabled = true;
	private int pageIndex;

	public static AppSettings getInstance()
	{
		return instance;
	}

	public static SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
	}

	public static String getString(String key)
	{
		return getPreferences().getString(key, "");
	}

	public static void putString(String key, String value)
	{
		getPreferences().edit().putString(key, value).apply();
	}

	public static int getInt(String key, int defaultValue)
	{
		return getPreferences().getInt(key, defaultValue);
	}

	public static void putInt(String key, int value)
	{
		getPreferences().edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		return getPreferences().getBoolean(key, defaultValue);
	}

	public static boolean getFlag(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public static void setFlag(String key, boolean value)
	{
		getPreferences().edit().putBoolean(key, value).apply();
	}

	/** The theme that pref_theme names. */
	public static int getThemeResId()
	{
		return "Dark".equals(getScheme()) ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
	}

	public static String getScheme()
	{
		return getPreferences().getString("pref_theme", "Light");
	}

	/** The extensions of the files that the editor colours, from pref_file_types. */
	public static String[] getFileTypes()
	{
		return splitList(getPreferences().getString("pref_file_types",
			App.getAppContext().getString(R.string.pref_file_types_default)));
	}

	public static boolean isFileTypeSupported(String extension)
	{
		return Arrays.asList(getFileTypes()).contains(extension);
	}

	public static boolean isEnabled(String item)
	{
		return isFileTypeSupported(item);
	}

	/** The library folders a program's files are also looked up in. */
	public static String[] getLibraries()
	{
		return splitList(getString("pref_libraries"));
	}

	public static String[] getDebugModules()
	{
		return splitList(getString("pref_debug_modules"));
	}

	public static ViewStates getViewStates()
	{
		return instance.viewStates;
	}

	/** Splits a list given with commas, semicolons, blanks or line breaks. */
	private static String[] splitList(String text)
	{
		String trimmed = text.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("[,;\\s]+");
	}

	public void setSourcePosition(String location, int selectionStart, int selectionEnd, int scrollX, int scrollY)
	{
		viewStates.saveViewState(location, selectionStart, selectionEnd, scrollX, scrollY);
	}

	public RecentList<ViewState> getRecentSources()
	{
		return viewStates;
	}

	public RecentList<KeyValueEntry> getRecentRuns()
	{
		return recentRuns;
	}

	/** Puts a launched config first in the recent runs, a file or archive in the recent sources. */
	public void addRecent(PluginDescriptor descriptor)
	{
		if (!updatesEnabled)
			return;
		if (descriptor instanceof ProgramConfig)
		{
			KeyValueEntry entry = new KeyValueEntry();
			entry.setKey(descriptor.getName());
			entry.setValue(descriptor.getSummary());
			recentRuns.addFirst(entry);
			putString("checkedRun", entry.getKey());
		}
		else
		{
			String location = descriptor.getSummary();
			ViewState state = viewStates.find(location);
			if (state == null)
			{
				state = new ViewState();
				state.setLocation(location);
			}
			viewStates.addFirst(state);
			putString("checkedSource", location);
		}
	}

	/** While false, the page index and the recent lists are not saved. */
	public void setUpdatesEnabled(boolean enabled)
	{
		updatesEnabled = enabled;
	}

	public void setPageIndex(int index)
	{
		if (updatesEnabled)
			putInt("pageIndex", pageIndex = index);
	}

	public int getLastProcessIndex()
	{
		return pageIndex;
	}

	private void loadOptions(SharedPreferences prefs)
	{
		options.stopPrevious = prefs.getBoolean("pref_stop_previous", false);
		options.debugSelectedModules = prefs.getBoolean("pref_debug_selected_modules", false);
		options.leash = prefs.getInt("pref_leash", 31);
		prologOptions.loadMode = prefs.getInt("pref_load_mode", 0);
		contextFeatureEnabled = prefs.getBoolean("pref_context_feature", false);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		loadOptions(prefs);
	}

	@Override
	public void onStart()
	{
		SharedPreferences prefs = getPreferences();
		PreferenceManager.setDefaultValues(App.getAppContext(), R.xml.preferences, false);
		loadOptions(prefs);
		prefs.registerOnSharedPreferenceChangeListener(this);
		pageIndex = prefs.getInt("pageIndex", 0);
		viewStates.load();
		recentRuns.load();
	}

	/** Runs on every MainActivity start (App.shutdownModules): the settings stay. */
	@Override
	public void onStop()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}
}
