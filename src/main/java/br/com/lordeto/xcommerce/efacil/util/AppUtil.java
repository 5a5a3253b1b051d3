/*
 * Counts the app's started activities through lifecycle callbacks, adding one on each start and
 * removing one on each stop. isUIApplicationRunning is therefore true while at least one activity
 * sits between onStart and onStop. One shared instance is created lazily, and MainActivity
 * registers it with the application.
 */
package br.com.lordeto.xcommerce.efacil.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows whether one of the app's activities is started.
 */
public class AppUtil implements Application.ActivityLifecycleCallbacks {

    private static AppUtil instance;

    private Application application;

    private int startedActivities = 0;

    private AppUtil() {
    }

    public static AppUtil instance() {
        if (instance == null) {
            instance = new AppUtil();
        }
        return instance;
    }

    /**
     * Registers the lifecycle callbacks once for the application.
     */
    public void register(Application application) {
        // A repeat call with the same application is skipped, so the callbacks are not registered
        // twice and starts are not counted double. A different application resets the count to
        // zero.
        if (this.application != application) {
            this.application = application;
            this.startedActivities = 0;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isUIApplicationRunning() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
