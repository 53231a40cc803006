package com.mivorio.dev842139.app997318;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class MivorioApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;
  public static ForegroundListener foregroundListener;

  public int activeActivityCount = 0;

  @Override public void onCreate() {
    super.onCreate();

    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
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

    // Rate my app
    a.a.a.a_2 appRater = a.a.a.a_2.a(this);
    appRater.c = 1;
    appRater.d = 0;
    appRater.e_3 = 2;
    appRater.b_3.g_3 = R.string.rate_popup_text;

    // Store the install date on first run, then count this launch
    if (appRater.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
      SharedPreferences.Editor editor = a.a.a.e.a(appRater.a_5);
      editor.putLong("android_rate_install_date", new Date().getTime());
      editor.apply();
    }
    Context context = appRater.a_5;
    int launchTimes = a.a.a.e.c(appRater.a_5) + 1;
    SharedPreferences.Editor editor = a.a.a.e.a(context);
    editor.putInt("android_rate_launch_times", launchTimes);
    editor.apply();
  }

  public static Context getAppContext() {
    return appContext;
  }

  static void dispatchForegroundState(boolean isForeground) {
    if (isForeground) {
      ForegroundTracker.onForeground();
    } else {
      ForegroundTracker.onBackground(appContext);
    }
  }

  @Override
  protected void attachBaseContext(final Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  public interface ForegroundListener {
    public void onForegroundChanged(boolean isForeground);
  }
}
