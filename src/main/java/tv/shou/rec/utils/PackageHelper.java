package tv.shou.rec.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public final class PackageHelper {

    public static class AppInfo {
        public final String label;
        public final String packageName;

        public AppInfo(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }
    }

    private PackageHelper() {
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Whether drawing over other apps is a permission the user grants on this device.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The label and package of an installed app, or null when it isn't installed.
     */
    public static AppInfo getAppInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return new AppInfo(packageManager.getApplicationLabel(info).toString(), packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app of the top task, or current when it can't be told.
     */
    @SuppressWarnings("deprecation")
    public static AppInfo getForegroundAppInfo(Context context, AppInfo current) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return current;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        if (current != null && current.packageName.equals(packageName)) {
            return current;
        }
        AppInfo info = getAppInfo(context, packageName);
        return info != null ? info : current;
    }
}
