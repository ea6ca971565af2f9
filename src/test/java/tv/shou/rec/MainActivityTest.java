/*
 * Checks which fragment MainActivity shows under the "single_pane" tag after screen capture
 * consent is granted or refused. It also checks where the menu items lead and what the activity
 * shows when reopened from a running recording's notification. Services started along the way go
 * through the shared Host, and stopServices destroys them after each test.
 */
package tv.shou.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tv.shou.rec.fragment.MirrorFragment;
import tv.shou.rec.fragment.NoPermissionFragment;
import tv.shou.rec.fragment.RecordFragment;
import tv.shou.rec.fragment.StreamingFragment;
import tv.shou.rec.host.ScreenCaptureConsent;
import tv.shou.rec.service.ScreenWorkerService;
import tv.shou.rec.utils.kv.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    @After
    public void stopServices() {
        // Without this, services created by startApp would still be running in the next test.
        host.destroyServices();
    }

    @Test
    public void consentGrantedStartsTheServiceWithAProjection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before consent is answered, the first launch already shows the record screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof RecordFragment);

        ShadowActivity shadow = shadowOf(activity);
        // Setup itself asked for consent, so the request is already queued here.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, ScreenCaptureConsent.grant());

        // The projection is held as soon as RESULT_OK arrives, before any service exists.
        assertTrue(ScreenWorkerService.hasProjection());
        // The service start is only queued here; this test does not use Host, so nothing creates
        // the service.
        Intent service = shadow.getNextStartedService();
        assertEquals(ScreenWorkerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void consentRefusedShowsNoPermissionAndItsLinkAsksAgain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Idles the main looper so the fragment change made for the refusal is committed before it
        // is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(ScreenWorkerService.hasProjection());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof NoPermissionFragment);
        // After a refusal, no service start is queued at all.
        assertNull(shadow.getNextStartedService());

        // The link belongs to NoPermissionFragment; tapping it asks for consent again and switches
        // back to the record screen.
        activity.findViewById(R.id.link).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadow.getNextStartedActivityForResult());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof RecordFragment);
    }

    @Test
    public void menuOpensMirrorRecordingsAndSettings() {
        // Without Wi-Fi the mirror screen only lists the browser card.
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_mirror));
        ShadowLooper.idleMainLooper();
        // With Wi-Fi off, as set above, the mirror action still swaps in MirrorFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof MirrorFragment);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_recordings));
        assertEquals(RecordingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Extra 3 opens the settings screen that holds the reset and about preferences, as
        // SettingsActivityTest's open(3) shows.
        assertEquals(3, settings.getIntExtra("show_setting", 0));
    }

    @Test
    public void openedWhileARecordingRunsShowsTheStreamingScreenWithoutAsking() throws Exception {
        host.startApp();
        // startApp leaves the service in the foreground. The content intent of its notification is
        // what the system would send when the user taps it.
        Notification notification = shadowOf(host.service(ScreenWorkerService.class)).getLastForegroundNotification();
        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        // Written through PrefsStore under "ScreenWorkerService:RecordingType" before the activity
        // is built, so the value is already there when setup runs.
        new PrefsStore(RuntimeEnvironment.getApplication()).put("ScreenWorkerService:RecordingType", 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof StreamingFragment);
        // No consent request is made, because a recording is already running.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.streaming_recording),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // When the recording stops, the record screen comes back.
        activity.sendBroadcast(new Intent("tv.shou.rec.worker.STATUS_CHANGED").putExtra("status", 0));
        ShadowLooper.idleMainLooper();
        // The record screen replaces the streaming screen in root_container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof RecordFragment);
    }
}
