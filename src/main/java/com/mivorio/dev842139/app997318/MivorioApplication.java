/*
 * Installs MultiDex, keeps static handles to resources and the application context, and runs
 * startup, analytics and rate-prompt setup in onCreate. Foreground state is tracked by counting
 * started activities, and only the transitions go to a static listener that forwards them to
 * ForegroundTracker.
 */
package com.mivorio.dev842139.app997318;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;
  public static ForegroundListener foregroundListener;

  /**
   * Counts activities between onStart and onStop; only the start and stop callbacks change it.
   */
  public int activeActivityCount = 0;

  @Override public void onCreate() {
    super.onCreate();
    // Both callbacks check this public field for null, so clearing it stops foreground reports.
    foregroundListener = new ForegroundListener() {
      @Override
      public void onForegroundChanged(boolean isForeground) {
        dispatchForegroundState(isForeground);
      }
    };

    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
        // When one activity opens another, the new one starts before the old one stops, so the
        // count goes from 1 to 2 and back to 1 with no background event.
        activeActivityCount++;
        if (activeActivityCount == 1 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(true);
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
        activeActivityCount--;
        if (activeActivityCount == 0 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(false);
        }
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });

    resources = getResources();
    appContext = getApplicationContext();

    AppStartup.initialize();

    // App Analytics
    AppAnalytics.initialize();

    // Rate my app: counts this launch and stores the install date on the first
    AppRate.with(this)
        .setInstallDays(1)
        .setLaunchTimes(0)
        .setRemindInterval(2)
        .setMessage(R.string.rate_popup_text)
        .monitor();
  }

  public static Context getAppContext() {
    return appContext;
  }

  static void dispatchForegroundState(boolean isForeground) {
    if (isForeground) {
      ForegroundTracker.onForeground();
    } else {
      // appContext is set later in onCreate, but activities only start after onCreate returns.
      ForegroundTracker.onBackground(appContext);
    }
  }

  @Override
  protected void attachBaseContext(final Context base) {
    super.attachBaseContext(base);
    // Installing here loads secondary dex files before onCreate touches classes in them.
    MultiDex.install(this);
  }

  public interface ForegroundListener {
    public void onForegroundChanged(boolean isForeground);
  }
}
