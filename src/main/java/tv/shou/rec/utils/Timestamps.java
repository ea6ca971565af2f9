package tv.shou.rec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Timestamps {

    private Timestamps() {
    }

    /**
     * The current time as yyyyMMdd-HHmmss, which sorts as the times do.
     */
    public static String now() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }
}
