/*
 * Counts resumed activities through lifecycle callbacks registered at startup, so
 * isActivityVisible can tell from any class whether an activity of this app is in front. Resume
 * adds one, pause takes one away, and the other callbacks are unused.
 */
package in.rennevel.driver.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether one of the app's activities is in the foreground.
 */
public class RennevelApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so callers need no Application instance; only the lifecycle callbacks change it.
     */
    private static int resumed;

    public static boolean isActivityVisible() {
        return resumed > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resumed = 0;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
