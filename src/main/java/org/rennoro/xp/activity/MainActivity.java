package org.rennoro.xp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.Iterator;

import app.archive.ArchiveSource;
import components.AppComponents;
import components.ProcessFactory;
import app.config.ConfigTable;
import app.config.ImportConfigTask;
import app.config.ProgramConfig;
import app.resource.PageChangeListener;
import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.core.MessageListener;

import org.json.JSONObject;
import org.rennoro.xp.R;
import org.rennoro.xp.config.RunConfigsActivity;
import org.rennoro.xp.process.JsonUtils;
import org.rennoro.xp.process.KeyValueEntry;
import org.rennoro.xp.settings.SettingsActivity;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceEdit;
import org.rennoro.xp.source.SourceView;
import org.rennoro.xp.source.ViewState;

import app.debug.ui.ProcessListener;
import app.debug.ui.ProcessRegistry;
import settings.AppSettings;
import settings.RecentEntry;
import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;
import org.rennoro.ui.PluginDescriptor;
import app.common.ActivityUtils;
import app.common.MessageUtils;
import app.common.UriHelper;

/**
 * Activity that provides the main UI for rennoRo.
 */
public class MainActivity extends AppCompatActivity implements
   NavigationView.OnNavigationItemSelectedListener, ProcessListener, MessageListener
{
   /**
    * Menu result action ID.
    */
   private static final String MENU_ACTION_ID = MainActivity.class.getSimpleName()
      + ".menuActionId";

   private DrawerLayout drawerLayout;
   private BottomNavigationView bottomNavigation;
   private NavigationView navigationView;
   private TextView titleView;
   private ViewManager viewManager;
   private int titleIconSize;
   private Toast animationToast;

   @SuppressLint("NewApi")
   ActivityResultLauncher<Intent> createDocumentLauncher;
   @SuppressLint("NewApi")
   ActivityResultLauncher<Intent> openDocumentLauncher;

   public MainActivity()
   {
      // CREATE_DOCUMENT flow calls
      createDocumentLauncher = registerForActivityResult(
         new ActivityResultContracts.StartActivityForResult(),
         this::onCreateDocumentResult
      );

      // OPEN_DOCUMENT flow calls
      openDocumentLauncher = registerForActivityResult(
         new ActivityResultContracts.StartActivityForResult(),
         this::onOpenDocumentResult
      );
   }

   /**
    * Closes the navigation drawer.
    */
   private void closeDrawer()
   {
      drawerLayout.closeDrawer(Gravity.START);
   }

   /**
    * Drains the list returned from the {@link ProcessRegistry} of pending program
    * files to launch.
    */
   private void drainPendingLaunches()
   {
      ProcessRegistry registry = ProcessRegistry.getInstance();
      Iterator<PluginDescriptor> it = registry.getConfigs().iterator();
      while (it.hasNext())
      {
         PluginDescriptor plugin = it.next();
         if (plugin instanceof ProgramConfig)
         {
            ProgramConfig config = (ProgramConfig) plugin;
            // Autostart values up to 10 launch at once, with the query flag set when a terminal is
            // given; larger values become the postDelayed delay and launch with the flag cleared.
            // So 10 launches now, while 500 waits 500.
            if (config.getAutostart() > 10)
               viewManager.postDelayed(() -> launchDelayed(config), config.getAutostart());
            else
               openConfigLaunch(config, !"".equals(config.getTerminal()));
         }
         else
            openLaunch(plugin);
         // Removes each handled entry from the collection getConfigs returned, so the next drain
         // from onResume does not launch it again.
         it.remove();
      }
   }

   /**
    * Returns the currently displayed model view.
    */
   private MenuFeature getCurrentModelView()
   {
      return viewManager.getCurrentModelView();
   }

   /**
    * Called from {@link #buildFileMenu}, {@link #buildRunMenu} and
    * {@link #buildHelpMenu} to build the menu.
    *
    * @param resId Menu resource ID.
    * @param id Menu action ID.
    * @param checkId Tested menu item ID.
    */
   private Menu prepareMenu(int resId, int id, int checkId)
   {
      Menu menu = navigationView.getMenu();
      // The drawer is re-inflated only when checkId is absent, meaning another menu resource is
      // showing; each menu resource must contain its checkId or it is rebuilt on every call.
      if (menu.findItem(checkId) == null)
      {
         menu.clear();
         navigationView.inflateMenu(resId);
         // Remembers which bottom tab built the drawer; the drawer toggle reads it back when the
         // drawer starts sliding.
         AppSettings.putInt(MENU_ACTION_ID, id);
      }
      return menu;
   }

   /**
    * Finds and returns the title view if found and null if the view is not found.
    *
    * @param toolbar {@link Toolbar} to search for the child's {@link TextView}.
    */
   private static TextView findTitleView(Toolbar toolbar)
   {
      TextView titleView = null;
      // Try to find the title by walking over toolbar's children
      for (int i = 0; i < toolbar.getChildCount(); i++)
      {
         View child = toolbar.getChildAt(i);
         if (child instanceof TextView)
         {
            titleView = (TextView) child;
            break;
         }
      }
      return titleView;
   }

   /**
    * Hides the keyboard.
    */
   private void hideKeyboard()
   {
      View currentView = viewManager.getCurrentView();
      if (currentView != null)
         ActivityUtils.hideKeyboard(this, currentView);
   }

   /**
    * Inflates the view stub.
    */
   private void inflateViewStub()
   {
      ViewStub viewStub = findViewById(R.id.view_stub);
      // After its first inflate the stub leaves the view hierarchy, so the lookup returns null and
      // repeat calls do nothing.
      if (viewStub != null)
         viewStub.inflate();
   }

   /**
    * Sets up the title bar.
    *
    * @param toolbar Toolbar with the title bar.
    */
   private void setupTitle(Toolbar toolbar)
   {
      titleView = findTitleView(toolbar);
      if (titleView != null)
      {
         titleView.setCompoundDrawablePadding(
            (int) getResources().getDimension(R.dimen.title_drawable_padding)
         );
         // Ascent is negative, so this is the text's ascent height in pixels; an ascent of -28
         // gives a 28 by 28 title icon.
         titleIconSize = (int) -titleView.getPaint().getFontMetrics().ascent;
      }
   }

   /**
    * Returns true if the sub-menu containing the recent sources or runs list is out of date.
    *
    * @param subMenu     Recent sources or runs sub-menu.
    * @param recents     Recent sources or runs array.
    * @param checkedItem Key of the checked menu item.
    */
   private boolean isRecentMenuStale(SubMenu subMenu, RecentEntry[] recents, String checkedItem)
   {
      // Items are compared by position: a length change, a title mismatch, or a checked item whose
      // key differs from checkedItem marks the menu out of date.
      if (subMenu.size() != recents.length)
         return true;
      for (int i = 0; i < subMenu.size(); i++)
      {
         MenuItem menuItem = subMenu.getItem(i);
         String menuItemTitle = menuItem.getTitle().toString();
         if (!menuItemTitle.equals(recents[i].getTitle()))
            return true;
         if (menuItem.isChecked() && !recents[i].getKey().equals(checkedItem))
            return true;
      }
      return false;
   }

   /**
    * Returns true if the sub-menu requires an update.
    *
    * @param subMenu     Recent help sub-menu.
    * @param recents     Recent help array.
    * @param checkedItem Name of the checked menu item.
    */
   private boolean isHelpMenuStale(SubMenu subMenu, ProgramConfig[] recents, String checkedItem)
   {
      // Same positional check as isRecentMenuStale, using the config name for both the title and
      // the checked state.
      if (subMenu.size() != recents.length)
         return true;
      for (int i = 0; i < subMenu.size(); i++)
      {
         MenuItem menuItem = subMenu.getItem(i);
         String menuItemTitle = menuItem.getTitle().toString();
         if (!menuItemTitle.equals(recents[i].getName()))
            return true;
         if (menuItem.isChecked() && !recents[i].getName().equals(checkedItem))
            return true;
      }
      return false;
   }

   /**
    * Launches the program config file after a delay.
    *
    * @param config  {@link ProgramConfig} descriptor.
    */
   private void launchDelayed(ProgramConfig config)
   {
      openConfigLaunch(config, false);
   }

   /**
    * Called when create document Uri is returned with the activity result.
    *
    * @param result Create result.
    */
   private void onCreateDocumentResult(ActivityResult result)
   {
      // Runs after the settings page closes; the result itself is ignored, and the picker opens
      // only if access is now granted, otherwise nothing happens.
      if (hasAllFilesAccess())
         launchDocumentPicker(Intent.ACTION_CREATE_DOCUMENT, 1337);
   }

   /**
    * Called when open document Uri is returned with the activity result.
    *
    * @param result Opened result.
    */
   private void onOpenDocumentResult(ActivityResult result)
   {
      // Same as onCreateDocumentResult, for opening an existing source.
      if (hasAllFilesAccess())
         launchDocumentPicker(Intent.ACTION_OPEN_DOCUMENT, 1338);
   }

   /**
    * A recently opened source file was clicked.
    *
    * @param viewState Launch specification's {@link ViewState}.
    * @param item      Menu item data that was selected.
    */
   private boolean onRecentSourceClicked(ViewState viewState, MenuItem item)
   {
      closeDrawer();
      openLaunchByKey(viewState.getLocation());
      return true;
   }

   /**
    * A recently opened help file was clicked.
    *
    * @param config Selected help {@link ProgramConfig}.
    * @param item   Menu item data that was selected.
    */
   private boolean onRecentHelpClicked(ProgramConfig config, MenuItem item)
   {
      closeDrawer();
      ProcessRegistry registry = ProcessRegistry.getInstance();
      // Focuses an already running help launch of that name instead of opening a second one;
      // checkedHelp is recorded only when a new launch opens.
      LaunchSpec spec = registry.findByName(ProgramConfig.class, config.getName());
      if (spec != null)
         registry.focus(spec);
      else
      {
         openConfigLaunch(config, false);
         AppSettings.putString("checkedHelp", config.getName());
      }
      return true;
   }

   /**
    * A recently run query was clicked.
    *
    * @param entry Selected {@link KeyValueEntry} descriptor.
    * @param item  Menu item data that was selected.
    */
   private boolean onRecentRunClicked(KeyValueEntry entry, MenuItem item)
   {
      closeDrawer();
      ProgramConfig config = ConfigTable.findByName(entry.getKeyPart());
      if (config == null)
      {
         // Remove missing config file from the recent list
         AppSettings.getInstance().getRecentRuns().remove(entry);
         MessageUtils.showMessage(this, R.string.missing_run_config);
      }
      else
         openLaunch(config);
      return true;
   }

   /**
    * Called when one of the bottom navigation view items were selected using user
    * input.
    *
    * @param item Selected menu item.
    */
   private boolean onBottomItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      if (itemId == R.id.action_file_menu)
         buildFileMenu();
      else if (itemId == R.id.action_run_menu)
         buildRunMenu();
      else if (itemId == R.id.action_help_menu)
         buildHelpMenu();
      return true;
   }

   /**
    * Opens the default help file.
    */
   private void openDefaultHelp()
   {
      openConfigLaunch(ConfigTable.createAboutEntry(), false);
   }

   /**
    * Activates the about view or opens it.
    */
   private void openAbout()
   {
      closeDrawer();
      // Opens the default help when no process carries the about title.
      if (!ProcessRegistry.getInstance().focusByName(getString(R.string.about)))
         openDefaultHelp();
   }

   /**
    * Builds the file menu and checks recent files.
    */
   private void buildFileMenu()
   {
      Menu menu = prepareMenu(R.menu.main_drawer_file, R.id.action_file_menu,
         R.id.action_open);

      ViewState[] recents = (ViewState[]) AppSettings.getInstance().getRecentSources().toArray();
      MenuItem recentSourcesItem = menu.findItem(R.id.nav_item_recent);
      SubMenu subMenu = recentSourcesItem.getSubMenu();
      String checkedItem = AppSettings.getString("checkedSource");

      // Rebuild the submenu if out of date
      if (isRecentMenuStale(subMenu, recents, checkedItem))
      {
         subMenu.removeGroup(R.id.nav_group_recent);
         for (int i = 0; i < recents.length; i++)
         {
            ViewState viewState = recents[i];
            // The item id is the array index and all items share order 200, so they appear in
            // array order.
            MenuItem recentFileItem = subMenu.add(R.id.nav_group_recent, i,
               200, viewState.getTitle());
            recentFileItem.setIcon(R.drawable.source_open);
            recentFileItem.setChecked(viewState.getKey().equals(checkedItem));
            recentFileItem.setOnMenuItemClickListener(
               item -> onRecentSourceClicked(viewState, item));
         }
         // Exclusive checking leaves at most one recent item checked.
         subMenu.setGroupCheckable(R.id.nav_group_recent, true, true);
      }
   }

   /**
    * Builds the help menu and checks recent help files.
    */
   private void buildHelpMenu()
   {
      Menu menu = prepareMenu(R.menu.main_drawer_help, R.id.action_help_menu,
         R.id.action_welcome);
      ProgramConfig[] recents = ConfigTable.createPresets();
      MenuItem recentHelpItem = menu.findItem(R.id.nav_item_recent);
      SubMenu subMenu = recentHelpItem.getSubMenu();
      String checkedItem = AppSettings.getString("checkedHelp");

      // Rebuild the submenu if out of date
      if (isHelpMenuStale(subMenu, recents, checkedItem))
      {
         subMenu.removeGroup(R.id.nav_group_recent);
         for (int i = 0; i < recents.length; i++)
         {
            ProgramConfig config = recents[i];
            MenuItem recentFileItem = subMenu.add(R.id.nav_group_recent, i,
               200, config.getName());
            recentFileItem.setIcon(config.getIcon());
            recentFileItem.setChecked(config.getName().equals(checkedItem));
            recentFileItem.setOnMenuItemClickListener(
               item -> onRecentHelpClicked(config, item));
         }
         subMenu.setGroupCheckable(R.id.nav_group_recent, true, true);
      }
   }

   /**
    * Imports sample program urls into the run configuration list.
    */
   private void importSamples()
   {
      new ImportConfigTask(this)
      {
         @Override
         protected void onPostExecute(Integer result)
         {
            super.onPostExecute(result);
            // The run configurations list opens only when the import reports a positive count.
            if (result > 0)
               openRunConfigs();
         }
      }.execute("https://samples.example/configs");
   }

   /**
    * Creates a new source program.
    */
   private void newSource()
   {
      // From API 30 on, the all-files access settings page comes first when access is missing; the
      // picker then opens from the launcher callback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesAccess())
         launchAllFilesAccess(createDocumentLauncher);
      else
         launchDocumentPicker(Intent.ACTION_CREATE_DOCUMENT, 1337);
   }

   /**
    * Opens an existing program source file.
    */
   private void openSource()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesAccess())
         launchAllFilesAccess(openDocumentLauncher);
      else
         launchDocumentPicker(Intent.ACTION_OPEN_DOCUMENT, 1338);
   }

   /**
    * Picks a source file for the quick load command.
    */
   private void runQuickLoad()
   {
      launchDocumentPicker(Intent.ACTION_OPEN_DOCUMENT, 1336);
   }

   /**
    * Opens the list of all registered program config files.
    */
   private void openRunConfigs()
   {
      startActivity(new Intent(this, RunConfigsActivity.class));
   }

   /**
    * Builds the run menu and checks recent run entries.
    */
   private void buildRunMenu()
   {
      Menu menu = prepareMenu(R.menu.main_drawer_run, R.id.action_run_menu,
         R.id.action_run);
      KeyValueEntry[] recents = (KeyValueEntry[]) AppSettings.getInstance().getRecentRuns().toArray();
      MenuItem recentRunsItem = menu.findItem(R.id.nav_item_recent);
      SubMenu subMenu = recentRunsItem.getSubMenu();
      String checkedItem = AppSettings.getString("checkedRun");

      // Rebuild the submenu if out of date
      if (isRecentMenuStale(subMenu, recents, checkedItem))
      {
         subMenu.removeGroup(R.id.nav_group_recent);
         for (int i = 0; i < recents.length; i++)
         {
            KeyValueEntry entry = recents[i];
            ProgramConfig config = ConfigTable.findByName(entry.getKeyPart());
            MenuItem recentRunItem = subMenu.add(R.id.nav_group_recent, i,
               200, entry.getTitle());
            // Entries whose config no longer exists get the demo icon; clicking one removes it
            // from the recent runs.
            recentRunItem.setIcon(config == null ?
               R.drawable.category_demo : config.getIcon());
            recentRunItem.setChecked(entry.getKey().equals(checkedItem));
            recentRunItem.setOnMenuItemClickListener(item -> onRecentRunClicked(entry, item));
         }
         subMenu.setGroupCheckable(R.id.nav_group_recent, true, true);
      }
   }

   /**
    * Runs the naive reverse sample program.
    */
   private void runNaiveReverse()
   {
      runSampleByName("Naive Reverse");
   }

   /**
    * Runs the top level loop sample program.
    */
   private void runTopLevelLoop()
   {
      runSampleByName("Top-level Loop");
   }

   /**
    * Open mail client to send an email feedback.
    */
   private void sendFeedback()
   {
      String feedbackEmail = "feedback@mail.example";
      String feedbackTitle = getString(R.string.feedback_subject);
      String feedbackText = getString(R.string.feedback_text);

      Intent intent = new ShareCompat.IntentBuilder(this)
         .setType("message/rfc822")
         .addEmailTo(feedbackEmail)
         .setSubject(feedbackTitle)
         .setText(feedbackText)
         .getIntent();
      try
      {
         // Without an app that handles the share intent, ActivityNotFoundException is swallowed
         // and nothing is shown.
         startActivity(intent);
      }
      catch (ActivityNotFoundException ignored)
      {
      }
   }

   /**
    * Opens the settings activity.
    */
   private void openSettings()
   {
      startActivity(new Intent(this, SettingsActivity.class));
   }

   /**
    * Opens the welcome view or activates it.
    */
   private void openWelcome()
   {
      closeDrawer();
      // Opens the default welcome when no process carries the welcome title.
      if (!ProcessRegistry.getInstance().focusByName(getString(R.string.welcome)))
         openDefaultWelcome();
   }

   /**
    * Creates a program source at location with Uri.
    *
    * @param location Location Uri.
    */
   private void createSourceAt(String location)
   {
      openLaunchByKey(location);
   }

   /**
    * Opens a program source located at Uri.
    *
    * @param location Location Uri.
    */
   private void openSourceAt(String location)
   {
      openLaunchByKey(location);
   }

   /**
    * Quick loads the source file located at Uri.
    *
    * @param location Location Uri.
    */
   private void runQuickLoadAt(String location)
   {
      openConfigLaunch(ConfigTable.findOrCreate(location), true);
   }

   /**
    * Opens the default welcome message.
    */
   private void openDefaultWelcome()
   {
      openConfigLaunch(ConfigTable.createWelcomeEntry(), false);
   }

   /**
    * Opens a launch specification using the given key.
    *
    * @param key Specification's key.
    */
   private void openLaunchByKey(String key)
   {
      openLaunch(ProcessRegistry.createConfig(key));
   }

   /**
    * Launches a specification depending on its descriptor type.
    *
    * @param plugin Plugin descriptor.
    */
   private void openLaunch(PluginDescriptor plugin)
   {
      if (plugin instanceof FileSource)
         openSourceLaunch((FileSource) plugin);
      else if (plugin instanceof ProgramConfig)
         openConfigLaunch((ProgramConfig) plugin, true);
      else if (plugin instanceof ArchiveSource)
         openArchiveLaunch((ArchiveSource) plugin);
   }

   /**
    * Opens a source file.
    *
    * @param spec {@link FileSource} specification to launch.
    */
   private void openSourceLaunch(FileSource spec)
   {
      ProcessRegistry.getInstance().launchDefault(this, spec, true);
   }

   /**
    * Opens an archive launch.
    *
    * @param spec {@link ArchiveSource} specification to launch.
    */
   private void openArchiveLaunch(ArchiveSource spec)
   {
      ProcessRegistry.getInstance().launchDefault(this, spec, true);
   }

   /**
    * Opens a program config launch.
    *
    * @param config Program config file.
    * @param query  Launch flag.
    */
   private void openConfigLaunch(ProgramConfig config, boolean query)
   {
      ProcessRegistry.getInstance().launchDefault(this, config, query);
   }

   /**
    * Opens the sample run configuration file given its name.
    *
    * @param name Entry name.
    */
   private void runSampleByName(String name)
   {
      ProgramConfig config = ConfigTable.findByName(name);
      // A sample missing from the config table shows a toast instead of launching.
      if (config == null)
         showToast(R.string.missing_run_config);
      else
         openConfigLaunch(config, true);
   }

   /**
    * Shows a centered toast message.
    *
    * @param messageId Message ID.
    */
   private void showToast(int messageId)
   {
      Toast toast = Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
   }

   /**
    * Updates title's text and icon by checking current view.
    */
   private void updateTitle()
   {
      MenuFeature currentView = viewManager.getCurrentModelView();
      if (currentView != null)
      {
         setTitle(currentView.getLaunch().getTitle());
         int iconRes = currentView.getLaunch().getSolver().getStatusIcon();
         // An icon resource of 0 clears the title icon.
         setTitleIcon(iconRes == 0 ? null : AppCompatResources.getDrawable(this, iconRes));
      }
   }

   @Override
   public void onActivated(LaunchSpec launch)
   {
      // Only activation of the launch in the current view refreshes the title.
      if (getCurrentModelView().getLaunch() == launch)
         updateTitle();
   }

   public void handleMenuAction(String message)
   {
      JSONObject json = JsonUtils.parseJson(message);
      if (json != null)
      {
         String menuAction = JsonUtils.optString(json, "action");
         if (menuAction != null)
         {
            // Unparsable JSON, a missing action or an unknown action string are ignored.
            switch (menuAction)
            {
               case "send-feedback":
                  sendFeedback();
                  break;

               case "naive-reverse":
                  runNaiveReverse();
                  break;

               case "top-level-loop":
                  runTopLevelLoop();
                  break;

               case "open-source":
                  openSource();
                  break;

               case "new-source":
                  newSource();
                  break;

               case "import-samples":
                  importSamples();
                  break;

               case "run-configs":
                  openRunConfigs();
                  break;

               case "run-quick-load":
                  runQuickLoad();
                  break;

            }
         }
      }
   }

   @Override
   public boolean onNavigationItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      if (itemId == R.id.action_welcome)
         openWelcome();
      else if (itemId == R.id.action_about)
         openAbout();
      else if (itemId == R.id.action_new)
         newSource();
      else if (itemId == R.id.action_open)
         openSource();
      else if (itemId == R.id.action_run)
         runQuickLoad();
      else if (itemId == R.id.action_run_configs)
         openRunConfigs();
      else if (itemId == R.id.action_settings)
         openSettings();
      // The drawer closes after every selection, including ids not matched above.
      closeDrawer();
      return true;
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      ProcessRegistry registry = ProcessRegistry.getInstance();
      // Volume keys adjust the delay only while the registry reports animating; otherwise they go
      // to the default key handling.
      if (registry.isAnimating())
      {
         int action = event.getAction();
         int keyCode = event.getKeyCode();
         int delta;

         if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == KeyEvent.ACTION_DOWN)
            delta = 10;
         else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && action == KeyEvent.ACTION_DOWN)
            delta = -10;
         else
            delta = 0;
         if (delta != 0)
         {
            // The delay moves by 10 per key-down and is clamped to 100..10000, default 500: 500
            // with volume up gives 510, 100 with volume down stays 100, 10000 with volume up stays
            // 10000.
            int animationDelay = AppSettings.getInt("animationDelay", 500) + delta;
            if (animationDelay > 10000)
               animationDelay = 10000;
            if (animationDelay < 100)
               animationDelay = 100;
            AppSettings.putInt("animationDelay", animationDelay);
            // Cancels the previous toast so rapid presses show only the latest value instead of
            // queuing messages.
            if (animationToast != null)
               animationToast.cancel();
            animationToast = MessageUtils.showMessage(this, R.string.animation_delay,
               Integer.toString(animationDelay));
            // Returning true stops further dispatch of the volume key.
            return true;
         }
      }
      return super.dispatchKeyEvent(event);
   }

   /**
    * Helper method for launching Storage Access Framework file picker.
    *
    * @param activityAction The action of the activity
    * @param requestCode    Request code
    */
   public void launchDocumentPicker(String activityAction, int requestCode)
   {
      ActivityUtils.startFilePicker(this, activityAction, requestCode);
   }

   /**
    * Helper method for launching the All Files Access settings page to request
    * the special permission.
    *
    * @param launcher Activity result launcher
    */
   public void launchAllFilesAccess(ActivityResultLauncher<Intent> launcher)
   {
      try
      {
         // Package URI of the app
         Uri uri = Uri.parse("package:org.rennoro.xp");
         Intent intent = new Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            uri
         );

         // Launch the App All Files Access intent
         launcher.launch(intent);
      }
      catch (Exception ignore)
      {
         // Falls back to the general all-files access page, without a package Uri, when launching
         // the per-app page throws.
         Intent intent = new Intent();
         intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);

         // Launch the All Files Access intent
         launcher.launch(intent);
      }
   }

   // ProcessListener

   @Override
   public void onAdded(LaunchSpec launch)
   {
      // A non-welcome launch that has a page closes the welcome view, but only when the
      // welcome is the first process.
      if (!launch.getDescriptor().getName().equals(getString(R.string.welcome)))
         if (launch.getSolver().getLayoutResource() != 0)
         {
            LaunchSpec first = ProcessRegistry.getInstance().getProcessAt(0);
            if (first.getDescriptor().getName().equals(getString(R.string.welcome)))
               ProcessRegistry.getInstance().stopAndRemove(first);
         }
      // Same check as in onCreate; the stub can be inflated only once.
      if (ProcessRegistry.getInstance().hasDebugTarget())
         inflateViewStub();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == RESULT_OK && data != null)
      {
         String path = UriHelper.getPath(this, data.getData());

         // Null when UriHelper cannot turn the returned Uri into a path.
         if (path == null)
            showToast(R.string.invalid_path);
         else
         {
            MenuFeature viewer = getCurrentModelView();
            // The displayed view gets the picked path first; the request-code routing below runs
            // only when there is no view or its onCommand returns false.
            if (viewer == null || !viewer.onCommand(requestCode, path))
            {
               // These request codes must match those passed to launchDocumentPicker by newSource,
               // openSource, runQuickLoad and the document result callbacks.
               switch (requestCode)
               {
                  case 1337:
                     createSourceAt(path);
                     break;

                  case 1338:
                     openSourceAt(path);
                     break;

                  case 1336:
                     runQuickLoadAt(path);
                     break;
               }
            }
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      if (drawerLayout.isDrawerOpen(Gravity.START))
         closeDrawer();
      else
         super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Set before super.onCreate and setContentView so the layout inflates with the chosen theme.
      setTheme(AppSettings.getThemeResId());
      super.onCreate(savedInstanceState);

      App.getInstance().shutdownModules();

      ProcessFactory.getInstance().clear();
      AppComponents.getInstance().clear();

      EventHub eventHub = EventHub.getInstance();
      eventHub.addMessageListener(this);

      ProcessRegistry.getInstance().addListener(this);

      // Load the main activity layout
      setContentView(R.layout.activity_main);

      // Load the main toolbar
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      setupTitle(toolbar);

      // Initialize the view manager and page indicator
      viewManager = findViewById(R.id.view_manager);
      viewManager.attach(this);
      PageChangeListener pageIndicator = findViewById(R.id.page_indicator);
      viewManager.setPageIndicator(pageIndicator);

      // Request storage permission
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
         requestStoragePermission();

      // Initialize drawer and toolbar layouts
      drawerLayout = findViewById(R.id.drawer_layout);
      ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
         drawerLayout, toolbar, R.string.navigation_drawer_open,
         R.string.navigation_drawer_close)
      {
         private boolean menuSynced;

         @Override
         public void onDrawerStateChanged(int newState)
         {
            // Sync again after the drawer becomes idle
            if (newState == DrawerLayout.STATE_IDLE)
               menuSynced = false;
            super.onDrawerStateChanged(newState);
         }

         @Override
         public void onDrawerOpened(View drawerView)
         {
            // Hide the keyboard
            hideKeyboard();
            super.onDrawerOpened(drawerView);
         }

         @Override
         public void onDrawerSlide(View drawerView, float slideOffset)
         {
            // Synchronize the bottom navigation bar selected item
            if (!menuSynced)
            {
               // Limits the sync to the first slide event of a drag; the flag resets once the
               // drawer is idle again.
               menuSynced = true;

               // Falls back to the run tab when no tab was stored (-1) or the stored id is not in
               // the bottom menu.
               int checkedItemId = R.id.action_run_menu;
               int lastId = AppSettings.getInt(MENU_ACTION_ID, -1);
               if (lastId >= 0 && bottomNavigation.getMenu().findItem(lastId) != null)
                  checkedItemId = lastId;
               bottomNavigation.setSelectedItemId(checkedItemId);
            }
            super.onDrawerSlide(drawerView, slideOffset);
         }

         @Override
         public void onDrawerClosed(View drawerView)
         {
            super.onDrawerClosed(drawerView);
         }
      };
      drawerLayout.addDrawerListener(toggle);
      toggle.syncState();
      navigationView = findViewById(R.id.nav_view);
      navigationView.setNavigationItemSelectedListener(this);

      // Bottom navigation bar inside the drawer header
      bottomNavigation = navigationView.getHeaderView(0)
         .findViewById(R.id.nav_view);
      bottomNavigation.setOnItemSelectedListener(this::onBottomItemSelected);

      if (ProcessRegistry.getInstance().hasDebugTarget())
         inflateViewStub();
   }

   // Populates the options menu from the current model view
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuFeature modelView = getCurrentModelView();
      if (modelView != null)
      {
         int menuId = modelView.getMenuResource();
         // A menu resource of 0 means the view adds no options menu items.
         if (menuId != 0)
            getMenuInflater().inflate(modelView.getMenuResource(), menu);
      }
      return true;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      hideKeyboard();

      if (getCurrentModelView().onMenuItemSelected(item.getItemId()))
         return true;

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      // Only source views get pause forwarded; onResume applies the same rule.
      if (getCurrentModelView() instanceof SourceView)
         getCurrentModelView().onPause();

      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuFeature modelView = getCurrentModelView();
      if (modelView != null)
         modelView.prepareMenu(menu);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      if (getCurrentModelView() instanceof SourceView)
         getCurrentModelView().onResume();

      // Launch the pending configs
      drainPendingLaunches();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Setup all views from the process registry
      ProcessRegistry registry = ProcessRegistry.getInstance();
      AppSettings.getInstance().setUpdatesEnabled(false);
      int sz = registry.size();
      // Starts at the current child count, so only processes beyond the views already present are
      // added; views and registry entries are matched by index.
      for (int i = viewManager.getChildCount(); i < sz; i++)
         viewManager.addLaunch(registry.getProcessAt(i));
      AppSettings.getInstance().setUpdatesEnabled(true);

      // Set last open process
      int index = AppSettings.getInstance().getLastProcessIndex();
      // Restores the last shown process only if its index is within the current views and it is
      // not already displayed.
      if (index >= 0 && index < viewManager.getChildCount() &&
         index != viewManager.getDisplayedChild())
         viewManager.setDisplayedChild(index);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   /**
    * Sets the icon displayed in the title bar.
    *
    * @param icon Drawable icon.
    */
   public void setTitleIcon(Drawable icon)
   {
      if (titleView != null)
      {
         // Square bounds from the font ascent keep the icon as tall as the title text.
         if (icon != null)
            icon.setBounds(0, 0, titleIconSize, titleIconSize);
         TextViewCompat.setCompoundDrawablesRelative(titleView, null, null, icon, null);
      }
   }

   // MessageListener

   @Override
   public void onMessage(MessageEvent e)
   {
      // Both branches require type 16: extra 256 from ViewManager also refreshes the options menu,
      // while extra 512 from SourceView or SourceEdit refreshes only the title.
      if (e.getSource() instanceof ViewManager && e.getType() == 16 &&
         e.getExtra() == 256)
      {
         updateTitle();

         // Invalidate the options menu since the active view has changed
         invalidateOptionsMenu();
      }
      else if ((e.getSource() instanceof SourceView || e.getSource() instanceof SourceEdit)
         && e.getType() == 16
         && e.getExtra() == 512)
         updateTitle();
   }

   public void requestStoragePermission()
   {
      // Called from onCreate only below API 30; only write permission is checked, but read and
      // write are requested together.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
         ActivityCompat.requestPermissions(this,
            new String[]{
               Manifest.permission.READ_EXTERNAL_STORAGE,
               Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
   }

   @Override
   public void onRemoved(LaunchSpec launch)
   {
      // Reopens the welcome view whenever the last running process is removed.
      if (ProcessRegistry.getInstance().countRunning() == 0)
         openDefaultWelcome();
   }

   /**
    * Returns true if the app has All Files Access.
    */
   public boolean hasAllFilesAccess()
   {
      return Environment.isExternalStorageManager();
   }
}
