/*
 * Sets up crash reporting and analytics when the process starts, and gives the rest of the app one
 * static call, trackEvent, that sends each event to both Google Analytics and Flurry. The
 * Analytics tracker is created lazily by getTracker and cached per TrackerId.
 */
package tv.shou.rec;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class ShouApplication extends Application {

    public enum TrackerId {
        APP_TRACKER
    }

    /**
     * Cache filled by getTracker; it is read and written only inside that synchronized method.
     */
    ArrayMap<TrackerId, Tracker> trackers = new ArrayMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Bugsnag.init(this);
        // Wraps the previous default handler, so an uncaught exception is reported through the app
        // tracker and then passed on. This also creates the tracker at startup.
        Thread.UncaughtExceptionHandler handler = new ExceptionReporter(
                getTracker(TrackerId.APP_TRACKER),
                Thread.getDefaultUncaughtExceptionHandler(), this);
        Thread.setDefaultUncaughtExceptionHandler(handler);

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // -1 means no value, and the overload below leaves the value off the hit.
        trackEvent(context, category, action, label, -1);
    }

    public static void trackEvent(Context context, String category, String action,
                                  String label, long value) {
        // The context's application must be ShouApplication, or this cast fails.
        Tracker t = ((ShouApplication) context.getApplicationContext()).getTracker(
                TrackerId.APP_TRACKER);

        // Build and send an Event Hit.
        if (t != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
            HitBuilders.EventBuilder eventBuilder =
                    new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            if (label != null) {
                eventBuilder.setLabel(label);
            }
            if (value != -1) {
                eventBuilder.setValue(value);
            }
            t.send(eventBuilder.build());
        }

        // Flurry event
        if (TextUtils.isEmpty(label)) {
            // Flurry gets the action alone when the label is empty, otherwise the label under the
            // key type. Unlike the Analytics hit, this runs even when the category is empty.
            FlurryAgent.logEvent(action);
        } else {
            Map<String, String> map = new ArrayMap<>();
            map.put("type", label);
            FlurryAgent.logEvent(action, map);
        }
    }

    public synchronized Tracker getTracker(TrackerId trackerId) {
        // A tracker is created once per id and reused; ids other than APP_TRACKER return null and
        // are not cached.
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerId.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
                t.enableAdvertisingIdCollection(true);
                t.enableAutoActivityTracking(true);
            } else { // Only app tracker now.
                return null;
            }
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

}
