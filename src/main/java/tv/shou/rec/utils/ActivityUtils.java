package tv.shou.rec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import tv.shou.rec.R;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Shows the tip of the screen that key names, once: later calls with the same key do nothing.
     */
    public static void showMessage(Activity activity, String key) {
        int message;
        switch (key) {
            case "tv.shou.rec.fragment.RecordFragment":
                message = R.string.message_record;
                break;
            case "tv.shou.rec.fragment.MirrorFragment":
                message = R.string.message_mirror;
                break;
            default:
                return;
        }
        SharedPreferences shown = activity.getSharedPreferences("activity_messages", Context.MODE_PRIVATE);
        if (!shown.getBoolean(key, false)) {
            shown.edit().putBoolean(key, true).apply();
            ToastUtils.show(activity, 0, activity.getString(message), Toast.LENGTH_LONG);
        }
    }
}
