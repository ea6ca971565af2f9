/*
 * Exercises SettingsActivity's two screens, chosen by the show_setting extra. Extra 2 shows the
 * audio source and recording folder preferences, and extra 3 shows reset, about and the link
 * preferences. It also covers InfoActivity and FakeCamera, which those preferences open. open
 * builds the activity through a full setup with that extra, and click calls a preference's click
 * listener directly instead of going through the list UI.
 */
package tv.shou.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("deprecation")
    private static SettingsActivity open(int setting) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("show_setting", setting);
        // setup takes the activity through create, start and resume, so the preferences are
        // inflated before findPreference is called.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static void click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // Throws NullPointerException if the key is not on the screen or the preference has no
        // click listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void bothScreensShowWithTheToolbar() {
        SettingsActivity record = open(2);
        assertNotNull(record.findViewById(R.id.toolbar));
        assertNotNull(record.findPreference("pref_key_audio_source"));
        SettingsActivity misc = open(3);
        // The toolbar shows the activity's own title.
        assertEquals(misc.getTitle(), ((Toolbar) misc.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(misc.findPreference("pref_key_misc_reset"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pickedFolderIsStoredAfterTheStoragePermission() {
        File start = new File(app.getFilesDir(), "movies");
        // Creates a clips subfolder under the current directory for the picker to list.
        assertTrue(new File(start, "clips").mkdirs());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_misc_recording_dir", start.getPath()).apply();
        SettingsActivity activity = open(2);

        // The first click only requests the storage permission; the folder picker waits for the
        // result.
        click(activity, "pref_key_misc_recording_dir");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers a granted result with request code 1, after which the activity opens the picker
        // on the next looper pass.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The folder list is the first child of the dialog's custom container.
        ListView folders = (ListView) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        int clips = 1; // ".." comes first
        folders.performItemClick(folders.getAdapter().getView(clips, null, folders), clips, clips);
        // The positive button confirms the folder selected in the list.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String picked = new File(start, "clips").getAbsolutePath();
        // The choice is stored as an absolute path, and the preference summary is updated to
        // match.
        assertEquals(picked, RecordSettings.getRecordingDir(app));
        assertEquals(picked, activity.findPreference("pref_key_misc_recording_dir").getSummary());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void engineAndAudioSourceChangesUpdateTheirSummaries() {
        SettingsActivity activity = open(2);
        ListPreference engine = (ListPreference) activity.findPreference("pref_key_video_encoding_engine");
        // The listener returns true, which lets the new value be stored, and sets the summary to
        // the entry that matches "0".
        assertTrue(engine.getOnPreferenceChangeListener().onPreferenceChange(engine, "0"));
        assertEquals(engine.getEntries()[0], engine.getSummary());

        ListPreference audio = (ListPreference) activity.findPreference("pref_key_audio_source");
        // Internal audio needs root from Lollipop on, so it is not offered here.
        assertEquals(2, audio.getEntries().length);
        assertTrue(audio.getOnPreferenceChangeListener().onPreferenceChange(audio, "1"));
        // Value "1" maps to the second entry, which becomes the summary.
        assertEquals(audio.getEntries()[1], audio.getSummary());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void resetRestoresTheDefaults() {
        // Non-default values are written first, so the reset has something to undo.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_video_encoding_engine", "0")
                .putBoolean("pref_key_misc_auto_restart", true).apply();
        SettingsActivity activity = open(3);
        click(activity, "pref_key_misc_reset");
        // After the reset the engine is back to "1" and auto restart is off.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_video_encoding_engine", null));
        assertFalse(RecordSettings.isAutoRestartEnabled(app));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aboutShowsTheVersionAndThreeQuickTapsOpenTheCamera() {
        SettingsActivity activity = open(3);
        // The summary is the about string formatted with the app's version name.
        assertEquals(app.getString(R.string.pref_summary_misc_about, "0.9.26"),
                activity.findPreference("pref_key_misc_about").getSummary());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        click(activity, "pref_key_misc_about");
        click(activity, "pref_key_misc_about");
        // Two taps do not open anything yet.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        click(activity, "pref_key_misc_about");
        // The third tap opens FakeCamera.
        assertEquals(FakeCamera.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openSourceAndLinksOpenTheirPages() {
        SettingsActivity activity = open(3);
        click(activity, "pref_key_misc_open_source");
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The open-source preference points InfoActivity at a bundled asset page.
        assertEquals(Uri.parse("file:///android_asset/info/licenses.html"), info.getData());

        InfoActivity page = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // InfoActivity takes its title from the open-source preference title and loads the
        // intent's Uri into a WebView.
        assertEquals(app.getString(R.string.pref_title_misc_open_source), page.getTitle().toString());
        // The WebView is the only child of the content view, so it is read as child 0.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/info/licenses.html", shadowOf(web).getLastLoadedUrl());

        click(activity, "pref_key_misc_privacy_policy");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The privacy policy preference opens its page through a plain view intent.
        assertEquals(Uri.parse("https://app.example/pages/privacy"), link.getData());
    }

    @Test
    public void fakeCameraPreviewsTheFrontCameraOrShowsTheError() {
        ShadowCamera.clearCameraInfo();
        // With no camera info registered, FakeCamera finishes during setup and shows the
        // camera_error toast.
        assertTrue(Robolectric.buildActivity(FakeCamera.class).setup().get().isFinishing());
        assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a single front-facing camera with id 0.
        ShadowCamera.addCameraInfo(0, front);
        FakeCamera camera = Robolectric.buildActivity(FakeCamera.class).setup().get();
        TextureView preview = (TextureView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        // Simulates a 100x100 surface becoming available, which is when the preview starts.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 100);
        // Reads the activity's private field "camera" by reflection to check that the preview is
        // running.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
    }
}
