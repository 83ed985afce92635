/*
 * Tracks which activities are currently started, and which activity class was resumed last,
 * through one process-wide Application lifecycle callback. initialize has to run first. Only the
 * first call with a non-null app on API 14 or later registers the callback, and until then the
 * queries return false and null. Started activities are kept as WeakHashMap keys, so the map alone
 * does not keep them reachable.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

public class SSActivityLifeCycleObserver {

    private static SharedActivityLifeCycleCallback gSharedCallback = null;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class SharedActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {
        /**
         * An activity is a key from onActivityStarted until onActivityStopped. Re-adding it on
         * resume changes nothing because keys are unique.
         */
        WeakHashMap<Activity, Void> startedActivity = new WeakHashMap<>();
        Class<? extends Activity> lastResumedActivityClass = null;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivity.put(activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            startedActivity.put(activity, null);
            lastResumedActivityClass = activity.getClass();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivity.remove(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public static void initialize(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && app != null && gSharedCallback == null) {
            SSSharedAppContext.initialize(app);
            gSharedCallback = new SharedActivityLifeCycleCallback();
            app.registerActivityLifecycleCallbacks(gSharedCallback);
        }
    }

    /**
     * True while at least one activity has started and not yet stopped. For example, if A and B
     * have started and A has stopped, the map holds B and this returns true.
     */
    public static boolean isActivityRunningOnForeground() {
        return gSharedCallback != null && !gSharedCallback.startedActivity.isEmpty();
    }

    public static Class<? extends Activity> getLastResumedActivityClass() {
        // Keeps the class of the last resumed activity even after that activity stops; it is null
        // only before any resume or before initialize.
        return gSharedCallback != null ? gSharedCallback.lastResumedActivityClass : null;
    }
}
