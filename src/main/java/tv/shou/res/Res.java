/*
 * Collects the R ids that the io.vec.ngl code needs into nested holder classes, so that code
 * refers to Res instead of tv.shou.rec.R; no instances are ever made.
 */
package tv.shou.res;

import tv.shou.rec.R;

/**
 * The app resources that the io.vec.ngl pipeline uses.
 */
public final class Res {

    private Res() {
    }

    public static final class ViewIds {
        /**
         * Holds a string resource id, not a view id.
         */
        public static final int virtual_display = R.string.virtual_display;
    }

    public static final class DrawableIds {
        public static final int recorder_privacy_overlay = R.drawable.recorder_privacy_overlay;
    }
}
