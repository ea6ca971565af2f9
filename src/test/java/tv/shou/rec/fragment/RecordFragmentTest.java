/*
 * Exercises the record screen. A titled recording started from the record card must pass through
 * the streaming screen and leave one timestamped .mkv file plus a saved toast. A recording
 * directory that cannot be created must end in the recorder-failed toast. A denied camera
 * permission must be requested through the permission dialog before recording starts, and
 * recreating the activity must keep one child settings fragment and drop the dialog. Each test
 * starts through Host and destroys the started services afterwards, so no service outlives its
 * test.
 */
package tv.shou.rec.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tv.shou.rec.Host;
import tv.shou.rec.MainActivity;
import tv.shou.rec.R;
import tv.shou.rec.RecordSettings;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = host.startApp();
    }

    @After
    public void stopServices() {
        host.destroyServices();
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    @Test
    public void recordsToTitledFileAndStopsFromTheStreamingScreen() throws Exception {
        ((EditText) activity.findViewById(R.id.title)).setText("demo");
        activity.findViewById(R.id.record_card).performClick();
        assertTrue(host.runUntil(() -> screen() instanceof StreamingFragment));

        // Gives the recorder time to write before Stop, so the saved file is more than a few
        // bytes.
        Thread.sleep(500);
        activity.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(() -> screen() instanceof RecordFragment));

        // Exactly one file must exist, named as the title, a dash, 8 digits, a dash, 6 digits and
        // .mkv, and the saved toast must name its path.
        File[] files = new File(RecordSettings.getRecordingDir(app)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("demo-\\d{8}-\\d{6}\\.mkv"));
        assertTrue(files[0].length() > 4);
        assertEquals(app.getString(R.string.toast_screencast_saved, files[0].getPath()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unwritableDirectoryEndsInRecorderFailedToast() throws Exception {
        // blocker is a plain file, so blocker/movies can never be made as a directory; that is
        // what forces the recorder to fail.
        File blocker = new File(app.getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        // Points the recording-directory preference at the path that cannot be created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_misc_recording_dir", new File(blocker, "movies").getPath()).apply();

        activity.findViewById(R.id.record_card).performClick();
        String failed = app.getString(R.string.toast_worker_start_failed_recorder);
        assertTrue(host.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // On failure the app must stay on the record screen rather than switch to streaming.
        assertTrue(screen() instanceof RecordFragment);
    }

    @Test
    public void missingPermissionIsAskedForBeforeRecording() throws Exception {
        // With CAMERA denied, clicking record must show the permission dialog instead of
        // recording; idling the main looper runs the pending fragment transaction so the dialog
        // can be found by its tag.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.record_card).performClick();
        ShadowLooper.idleMainLooper();
        PermissionFragment dialog = (PermissionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PERMISSIONFRAGMENT");
        // Confirm stays disabled while a needed permission is missing.
        assertFalse(dialog.mConfirmButton.isEnabled());

        // 2 serves both as the camera row's list position and as the request code sent back with
        // the result.
        int camera = 2;
        dialog.mListView.performItemClick(null, camera, camera);
        // Clicking the row must ask the activity for CAMERA; the grant is then delivered to the
        // dialog directly, which must enable Confirm.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        dialog.onRequestPermissionsResult(camera, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.mConfirmButton.isEnabled());

        // Confirming must start the recording and remove the dialog.
        dialog.mConfirmButton.performClick();
        assertTrue(host.runUntil(() -> screen() instanceof StreamingFragment));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void rotationKeepsOneSettingsListAndDropsThePermissionDialog() throws Exception {
        // CAMERA is denied so the permission dialog is showing when the activity is recreated, as
        // on rotation.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.record_card).performClick();
        ShadowLooper.idleMainLooper();

        // recreate destroys and rebuilds the activity from saved state; the dialog must not be
        // restored, and RecordFragment must not add a second child fragment.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MainActivity rotated = controller.get();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("PERMISSIONFRAGMENT"));
        RecordFragment record = (RecordFragment) rotated.getSupportFragmentManager().findFragmentById(R.id.root_container);
        assertEquals(1, record.getChildFragmentManager().getFragments().size());
    }
}
