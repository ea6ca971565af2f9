/*
 * Builds a horizontal row in code, icon first and title second, vertically centred and highlighted
 * on press by the platform list selector. Callers fill it through setTitle and setIcon after
 * construction.
 */
package tv.shou.rec.weiget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tappable card with an icon and a title, one per mirroring target.
 */
public class SingleCardView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    public SingleCardView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 16 dp to pixels for the current density, so at density 2.0 this gives 32 px.
        // The same value is used for the outer padding and for the gap before the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        setBackgroundResource(android.R.drawable.list_selector_background);

        iconView = new ImageView(context);
        addView(iconView);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Only left padding is set, so the title sits one padding width away from the icon.
        titleView.setPadding(padding, 0, 0, 0);
        addView(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIcon(int resId) {
        // Takes a drawable resource id.
        iconView.setImageResource(resId);
    }
}
