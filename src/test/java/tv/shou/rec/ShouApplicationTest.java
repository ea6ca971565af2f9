/*
 * Checks that application start installs an ExceptionReporter as the default crash handler and
 * gives out one shared app tracker. It also checks that trackEvent reaches both Google Analytics
 * and Flurry, and that a toolbar activity holds a Flurry session only while it is started.
 */
package tv.shou.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShouApplicationTest {

    @Test
    public void startsReportersAndSendsEvents() {
        // Robolectric creates the application from the manifest and runs its onCreate before the
        // test body, so setup is already done here.
        ShouApplication app = (ShouApplication) RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
        Tracker tracker = app.getTracker(ShouApplication.TrackerId.APP_TRACKER);
        // Asking twice must return the same instance, so the tracker is built once and then
        // cached.
        assertSame(tracker, app.getTracker(ShouApplication.TrackerId.APP_TRACKER));

        ShouApplication.trackEvent(app, "OnClick", "Share", "MediaFragment");
        // The Tracker appends every hit it is sent, so the last entry is the event just logged;
        // &ec, &ea and &el hold the category, action and label that HitBuilders.EventBuilder
        // fills.
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("OnClick", hit.get("&ec"));
        assertEquals("Share", hit.get("&ea"));
        assertEquals("MediaFragment", hit.get("&el"));
        assertEquals("MediaFragment", FlurryAgent.events.get(FlurryAgent.events.size() - 1).get("type"));
    }

    @Test
    public void toolbarScreensOpenAndCloseAnalyticsSessions() {
        // openSessions is static and shared by every test in the JVM, so it is compared with its
        // value on entry rather than with zero.
        int sessions = FlurryAgent.openSessions;
        ActivityController<RecordingsActivity> controller = Robolectric.buildActivity(RecordingsActivity.class).setup();
        assertTrue(GoogleAnalytics.getInstance(controller.get()).startedActivities.contains(controller.get()));
        assertEquals(sessions + 1, FlurryAgent.openSessions);
        // Pausing and then stopping must return the count to its starting value, so each session
        // opened is also closed.
        controller.pause().stop();
        assertEquals(sessions, FlurryAgent.openSessions);
    }
}
