/*
 * Shows the settings fragment under the theme chosen in the app settings, and listens for
 * preference changes while the activity exists. When the theme preference changes, it starts a
 * fresh task stack so the new theme takes effect.
 */
package org.rennoro.xp.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;

import settings.AppSettings;
import prefs.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the views are inflated
        // with it.
        setTheme(AppSettings.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        // Paired with the unregister in onDestroy, so a destroyed activity is not kept as a
        // listener.
        AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy()
    {
        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("pref_theme".equals(key))
        {
            // Rebuilds the stack as the main activity with this settings screen above it, so both
            // are recreated and the user stays in settings.
            Intent intent = new Intent(this, MainActivity.class);
            TaskStackBuilder.create(this)
                .addNextIntent(intent)
                .addNextIntent(getIntent())
                .startActivities();
        }
    }
}
