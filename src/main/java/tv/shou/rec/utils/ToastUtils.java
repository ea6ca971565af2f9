package tv.shou.rec.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Shows text for duration (Toast.LENGTH_SHORT or LENGTH_LONG), yOffset pixels above the bottom
     * edge; 0 keeps the default place.
     */
    public static void show(Context context, int yOffset, String text, int duration) {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        if (yOffset != 0) {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
        toast.show();
    }
}
