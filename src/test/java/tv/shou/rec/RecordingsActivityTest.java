/*
 * Tests RecordingsActivity against a private folder that the recording-directory preference points
 * to, with a MediaStoreProvider standing behind MediaStore's authority. The recording helper
 * creates backdated one-byte files, list idles the looper before the list is read, and
 * pickMoreItem finds the popup menu of a row through findList. Together they check sorting,
 * opening, sharing, deleting and the empty state.
 */
package tv.shou.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import tv.shou.rec.host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        dir = new File(app.getFilesDir(), "movies");
        dir.mkdirs();
        // Points the app's recording directory at the test folder, so the activity lists only the
        // files created here.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_misc_recording_dir", dir.getPath()).apply();
        // Serves MediaStore queries from MediaStoreProvider; the share test expects its content
        // Uri.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private File recording(String name, long ageMs) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Backdates the modification time, so an ageMs of 30000 puts the file 30 s in the past.
        // The list order depends on this.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    private ListView list(RecordingsActivity activity) {
        // Idles first so that work the activity posted to the main looper reaches the adapter
        // before the list is read.
        ShadowLooper.idleMainLooper();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String name(ListView list, int position) {
        // Inflates a fresh row with no view to recycle, so the text read is the text bound for
        // that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.media_text)).getText().toString();
    }

    /** Opens the more menu of a row and picks item (0: delete, 1: share). */
    private static void pickMoreItem(ListView list, int position, int item) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.media_more_layout).performClick();
        // The popup opened by the click is the latest one the application shadow recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        // Passes item as both the position and the id of the clicked menu entry.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
    }

    private static ListView findList(View view) {
        // Depth-first over the children in order; returns the first ListView found, or null if
        // there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsNewestFirstAndATapViewsThatFile() throws Exception {
        // The files are created out of order, aged 30 s, 1 s and 10 s. Sorting by name would give
        // mid, new, old, so the expected new, mid, old proves the list is sorted by modification
        // time.
        recording("old.mkv", 30000);
        File newest = recording("new.mkv", 1000);
        recording("mid.mkv", 10000);
        RecordingsActivity activity = Robolectric.setupActivity(RecordingsActivity.class);
        ListView list = list(activity);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("new.mkv", name(list, 0));
        assertEquals("mid.mkv", name(list, 1));
        assertEquals("old.mkv", name(list, 2));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A tap opens the file itself through a file Uri, not a MediaStore entry.
        assertEquals(Uri.fromFile(newest), view.getData());
    }

    @Test
    public void deleteRemovesTheRowAndShareSendsItsUri() throws Exception {
        // first.mkv is 5 s old and second.mkv 1 s old, so row 0 is second.mkv and row 1 is
        // first.mkv.
        File first = recording("first.mkv", 5000);
        recording("second.mkv", 1000);
        RecordingsActivity activity = Robolectric.setupActivity(RecordingsActivity.class);
        ListView list = list(activity);

        // Item 1 of the more menu shares row 1, which is first.mkv.
        pickMoreItem(list, 1, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri row = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri points into MediaStore's external video table rather than at the file
        // path.
        assertTrue(row.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));

        // Delete asks for confirmation; the row stays until the positive button is pressed.
        pickMoreItem(list, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reads the list again after idling, so the adapter's new contents are seen.
        list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("second.mkv", name(list, 0));
        // Delete removes the file from disk as well as from the list.
        assertFalse(first.exists());
    }

    @Test
    public void emptyFolderShowsTheNoRecordingsText() {
        // No files are created, so the folder set up in setUp is empty.
        RecordingsActivity activity = Robolectric.setupActivity(RecordingsActivity.class);
        list(activity);
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.activity_no_medias), empty.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so an image is shown above the
        // text.
        assertNotNull(empty.getCompoundDrawables()[1]);
    }
}
