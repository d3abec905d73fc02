/*
 * Application subclass that exposes itself through a static instance and drives a fixed array of
 * module singletons through their lifecycle callbacks. onCreate starts every module and then
 * resumes every module, each pass in array order; onTerminate pauses them, and shutdownModules
 * stops them when called, as MainActivity does on creation.
 */
package org.rennoro.xp.activity;

import android.app.Application;
import android.content.Context;

import analytics.AnalyticsModule;
import breakpoints.AnnotationManager;
import app.config.ConfigTable;
import history.HistoryStore;
import app.resource.DatabaseManager;
import app.resource.LifecycleListener;
import app.resource.ResourceProvider;
import app.debug.core.EventHub;
import app.problems.ProblemStore;
import app.debug.ui.ProcessRegistry;
import app.debug.core.SessionRegistry;
import settings.AppSettings;

/**
 * {@link Application} main rennoRo class.
 */
public class App extends Application
{
   /**
    * Array order is the order every lifecycle pass visits the modules; the singletons are fetched
    * while the App object is constructed.
    */
   private final LifecycleListener[] modules = new LifecycleListener[]{
      AppSettings.getInstance(),
      ResourceProvider.getInstance(),
      DatabaseManager.getInstance(),
      EventHub.getInstance(),
      ConfigTable.getInstance(),
      HistoryStore.getInstance(),
      ProcessRegistry.getInstance(),
      SessionRegistry.getInstance(),
      ProblemStore.getInstance(),
      AnnotationManager.getInstance(),
      AnalyticsModule.getInstance()
   };

   /**
    * Returns application context.
    */
   public static Context getAppContext()
   {
      // Relies on onCreate having assigned instance.
      return getInstance().getApplicationContext();
   }

   /**
    * Returns the singleton {@link App} instance.
    */
   public static App getInstance()
   {
      return instance;
   }

   private static App instance;

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Assigned before the module loops so modules reaching App during onStart see this object.
      instance = this;
      for (LifecycleListener module : modules)
         module.onStart();
      // A separate pass, so no module resumes until every module has started.
      for (LifecycleListener module : modules)
         module.onResume();
   }

   @Override
   public void onTerminate()
   {
      for (LifecycleListener module : modules)
         module.onPause();
      super.onTerminate();
   }

   public void shutdownModules()
   {
      for (LifecycleListener module : modules)
         module.onStop();
   }
}
