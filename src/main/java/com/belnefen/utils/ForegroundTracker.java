/*
 * Reports whether the app is in front, in two ways: a lifecycle callback records whether a
 * MainActivity instance currently exists, and isAppInForeground asks ActivityManager directly. The
 * flag changes only once this object is registered for activity lifecycle callbacks; the static
 * query works without that registration.
 */
package com.belnefen.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.belnefen.dct.MainActivity;
import com.belnefen.dct.BelnefenApplication;

import java.lang.reflect.Field;
import java.util.List;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set when any MainActivity is created and cleared when one is destroyed, not on start or
     * stop, so it stays true while that activity sits in the background; with two instances alive,
     * destroying one clears it.
     */
    private static boolean mainActivityActive = false;

    public final void onActivityStarted(Activity activity) {}
    public final void onActivityStopped(Activity activity) {}
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(activity.getClass().equals(MainActivity.class))
            mainActivityActive = true;
    }
    public final void onActivityDestroyed(Activity activity) {
        if(activity.getClass().equals(MainActivity.class))
            mainActivityActive = false;
    }
    public final void onActivityResumed(Activity activity) {}
    public final void onActivityPaused(Activity activity) {}
    public static boolean getMainActivityActive() {
        return mainActivityActive;
    }

    public static boolean isAppInForeground() {
        boolean foreground = false;
        Context context = BelnefenApplication.getAppContext();
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Before API 21, the package of the top task's top activity is compared with this app's
        // package.
        if (Build.VERSION.SDK_INT < 21) {
            List<ActivityManager.RunningTaskInfo> info = manager.getRunningTasks(1);
            if (!info.isEmpty()) {
                ComponentName topActivity = info.get(0).topActivity;
                if (topActivity.getPackageName().equals(context.getPackageName()))
                    foreground = true;
            }
        } else {
            // From API 21 on, the first running process with foreground importance, reason code 0
            // and a processState of 2 is taken, and its process name must match the package name,
            // ignoring case.
            try {
                // processState is not public API, so it is read by reflection
                Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                List<ActivityManager.RunningAppProcessInfo> info = manager.getRunningAppProcesses();
                ActivityManager.RunningAppProcessInfo foregroundProcess = null;

                for (ActivityManager.RunningAppProcessInfo process : info) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            process.importanceReasonCode == 0) {
                        int processState = processStateField.getInt(process);

                        if (processState == 2) {
                            foregroundProcess = process;
                            break;
                        }
                    }
                }

                if (foregroundProcess != null) {
                    if (foregroundProcess.processName.equalsIgnoreCase(context.getPackageName())) {
                        foreground = true;
                    }
                }
            } catch (Exception ignored) {}
        }

        return foreground;
    }
}
