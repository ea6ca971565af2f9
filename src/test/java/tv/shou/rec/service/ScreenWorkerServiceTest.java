/*
 * Tests ScreenWorkerService without going through the screens. Once started with a granted capture
 * consent, it shows a foreground notification with a quit view. Its toggle broadcast must open
 * BroadcastActivity to start an untitled recording, and the next toggle must stop it and keep the
 * file. A quit broadcast must make it stop itself, and BroadcastActivity must ask for capture
 * consent when no projection is held. startService does the order every service test needs:
 * recording directory, projection, start, then intent delivery.
 */
package tv.shou.rec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import tv.shou.rec.BroadcastActivity;
import tv.shou.rec.Host;
import tv.shou.rec.R;
import tv.shou.rec.RecordSettings;
import tv.shou.rec.host.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenWorkerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.destroyServices();
    }

    private ScreenWorkerService startService() throws Exception {
        // The recording directory goes under the app's files dir so the test can list it later;
        // the projection is handed over before the start request.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_misc_recording_dir", new File(app.getFilesDir(), "movies").getPath()).apply();
        ScreenWorkerService.startProjection(app, ScreenCaptureConsent.grant());
        ScreenWorkerService.startOrListen(app);
        host.deliverServiceIntents();
        // The instance is fetched only after its intents are delivered, so it has run its start
        // handling.
        return host.service(ScreenWorkerService.class);
    }

    @Test
    public void notificationRecordButtonStartsThenStopsAnUntitledRecording() throws Exception {
        ScreenWorkerService service = startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflating the notification's content view into a throwaway parent shows whether the quit
        // view is part of it.
        assertNotNull(notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.quit));

        // Idle: the record button opens BroadcastActivity, which starts a recording and finishes.
        ScreenWorkerService.sendToggleBroadcast(app);
        assertTrue(host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), opened.getComponent().getClassName());
        // BroadcastActivity is built with the same intent the service sent, so its extras arrive;
        // it must finish at once.
        ActivityController<BroadcastActivity> broadcast = Robolectric.buildActivity(BroadcastActivity.class, opened).setup();
        assertTrue(broadcast.get().isFinishing());
        // Recording type 0 marks the recording started here, and -1, awaited below, marks none;
        // the recording directory must also exist by then.
        assertTrue(host.runUntil(() -> ScreenWorkerService.getRecordingType(app) == 0
                && shadowOf(service).getLastForegroundNotification() != null
                && new File(RecordSettings.getRecordingDir(app)).exists()));

        // Running: the record button stops it and the file is kept.
        Thread.sleep(300);
        // The pause above lets the recorder write before this toggle stops it.
        ScreenWorkerService.sendToggleBroadcast(app);
        assertTrue(host.runUntil(() -> ScreenWorkerService.getRecordingType(app) == -1));
        String[] names = new File(RecordSettings.getRecordingDir(app)).list();
        // With no title the name is only 8 digits, a dash, 6 digits and .mkv, unlike the titled
        // name in RecordFragmentTest.
        assertTrue(names[0].matches("\\d{8}-\\d{6}\\.mkv"));
    }

    @Test
    public void quitStopsTheService() throws Exception {
        ScreenWorkerService service = startService();
        Intent quit = new Intent("tv.shou.rec.action.quit");
        // setPackage limits delivery of the quit action to this app's own receivers.
        quit.setPackage(app.getPackageName());
        app.sendBroadcast(quit);
        assertTrue(host.runUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void broadcastActivityAsksForConsentWithoutAProjection() {
        // A service that has stopped holds no projection.
        Robolectric.buildService(ScreenWorkerService.class).create().destroy();
        ActivityController<BroadcastActivity> controller = Robolectric.buildActivity(BroadcastActivity.class).setup();
        Activity activity = controller.get();
        // Without a projection, BroadcastActivity starts an activity for result; the test answers
        // it with RESULT_OK and a granted consent intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, ScreenCaptureConsent.grant());
        // The granted result must leave a projection held and the activity finishing.
        assertTrue(ScreenWorkerService.hasProjection());
        assertTrue(activity.isFinishing());
    }
}
