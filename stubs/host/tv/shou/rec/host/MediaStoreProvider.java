// Stand-in for the device's media provider (MediaStore), which Robolectric doesn't have: video rows
// kept in memory under content://media/external/video/media/<id>. A query by _data finds the row
// of a file, insert adds one, and delete removes the row and, as on a device, the file with it.
package tv.shou.rec.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.Video.Media._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            // Unlike MediaStore, the selection text is ignored: only the first argument is matched
            // against _data, and null arguments return every row.
            if (selectionArgs == null || selectionArgs[0].equals(row.getValue().getAsString(MediaStore.Video.Media.DATA))) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = MediaStore.Video.Media._ID.equals(columns[i]) ? row.getKey() : row.getValue().get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaStore.Video.Media.DATA)).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike MediaStore, an update changes no row and reports zero.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "video/*";
    }
}
