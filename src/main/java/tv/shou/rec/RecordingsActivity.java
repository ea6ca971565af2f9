/*
 * Shows the recordings directory as a list of videos, newest first, and lets the user play, share
 * or delete each one. The activity hosts a single MediaFragment, which rebuilds its file array and
 * adapter on every resume. It saves the scroll offset on pause and reapplies it after that reload.
 * A tap on a row plays the file directly. A row's more button first resolves the file to a
 * MediaStore content URI, inserting a record when none exists, and that URI then drives the popup
 * menu, the share intent and the confirmed delete.
 */
package tv.shou.rec;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import io.vec.util.FileUtils;

import tv.shou.rec.fragment.ProgressListFragment;
import io.vec.util.Logger;

/**
 * 录像列表
 */
public class RecordingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // The fragment is always created with the video type; the type travels in its arguments,
        // which onActivityCreated reads back.
        return MediaFragment.newInstance(MediaFragment.TYPE_VIDEO);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, RecordingsActivity.class));
    }

    public static class MediaFragment extends ProgressListFragment {

        /**
         * Every branch below that loads files, sets click data or picks an icon tests for this
         * value only.
         */
        public static final int TYPE_VIDEO = 1;
        private int type = TYPE_VIDEO;

        private MediaAdapter adapter;

        /**
         * Indexed by list position in onListItemClick and, through the adapter's reference to the
         * same array, in getView. It is replaced on each loadFiles and must be sorted before the
         * adapter is built.
         */
        private File[] files;

        /**
         * Set by saveScrollPosition: the adapter index of the first visible row and that row's top
         * offset in pixels, negative when the row is partly scrolled off.
         */
        private int firstVisiblePosition;
        private int scrollTop;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setHasOptionsMenu(true);

            Bundle args = getArguments();
            // Arguments must be present, so the fragment has to be created through newInstance;
            // fragment arguments are kept when the fragment is recreated.
            type = args.getInt("type");

            setEmptyTextRes(R.string.activity_no_medias);
            setEmptyIcon(R.drawable.ic_no_videos);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (type == TYPE_VIDEO) {              

            	intent.setDataAndType(Uri.fromFile(files[position]), "video/*");
            }

            // If no app can view the file, the exception is swallowed and the tap does nothing,
            // but the event below is still tracked.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}

            ShouApplication.trackEvent(getActivity(), "Content consumption",
                    "Local video selected", files[position].getAbsolutePath());
        }

        private void saveScrollPosition() {
            View anchor = getListView().getChildAt(0);
            firstVisiblePosition = getListView().getFirstVisiblePosition();
            // When the list has no children the anchor is null and the offset falls back to 0.
            scrollTop = anchor == null ? 0 : anchor.getTop();
        }

        /**
         * The list is rebuilt first because a new adapter resets the scroll; the state saved by
         * saveScrollPosition is applied afterwards.
         */
        private void restoreScrollPosition() {
            loadFiles(type);
            getListView().setSelectionFromTop(firstVisiblePosition, scrollTop);
        }

        /**
         * Pairs with onResume(): the position saved here is put back there after the files are reloaded.
         */
        @Override
        public void onPause() {
            super.onPause();
            saveScrollPosition();
        }

        @Override
        public void onResume() {
            super.onResume();
            restoreScrollPosition();
        }

        private void loadFiles(final int type) {
            // The directory is read from RecordSettings on each load, so a directory changed in
            // settings is listed on the next resume.
            if (type == TYPE_VIDEO) {
                files = FileUtils.listFiles(RecordSettings.getRecordingDir(getActivity()));
            }

            // Sorting happens in place before the adapter wraps the array, so list positions and
            // files indices refer to the same file.
            sortByModified(files);

            // A fresh adapter replaces the old one, which resets the list's scroll;
            // restoreScrollPosition reapplies the saved position after this returns.
            adapter = new MediaAdapter(getActivity(), R.layout.media_list_item, files);
            setListAdapter(adapter);
        }

        private static void sortByModified(File[] files) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return compareByModified(f1, f2);
                }
                public int compareByModified(File f1, File f2) {
                    long modified1 = f1.lastModified();
                    long modified2 = f2.lastModified();
                    // Newest first: lastModified 2000 against 1000 returns -1, which puts the 2000
                    // file ahead. Comparing explicitly avoids subtracting the longs, which could
                    // overflow when narrowed to an int.
                    return modified1 > modified2 ? -1 : (modified1 < modified2 ? 1 : 0);
                }
            });
        }

        private static int getIconForType(int type) {
            if (type == TYPE_VIDEO) {
                return R.drawable.ic_media_icon_video;
            }
            // Types other than video get resource id 0.
            return 0;
        }

        private Uri queryVideoUri(String filePath, ContentResolver resolver) {
            Uri videoUri = null;

            Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {Video.Media._ID};
            // Matches MediaStore rows whose stored file path compares equal to filePath under
            // LIKE; only the first row's _ID is used.
            String selection = Video.Media.DATA + " LIKE ?";
            String[] selectionArgs = {filePath}; // prevent insert SQL injection
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(projection[0]);
                long id = cursor.getLong(idColumn);
                // The cursor is closed in both branches before any further provider call,
                // including when it is non-null but has no rows.
                FileUtils.closeQuietly(cursor);

                // Builds the row's content URI by appending the id, so id 42 gives the external
                // video URI followed by /42.
                videoUri = Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            } else {
                FileUtils.closeQuietly(cursor);
                // insert media if not exists
                ContentValues cv = new ContentValues();
                // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000.
                long current = System.currentTimeMillis() / 1000;
                cv.put(Video.Media.DATE_ADDED, current);

                cv.put(Video.Media.MIME_TYPE, "video/*");
                cv.put(Video.Media.DATA, filePath);

                // insert may return null, and either caught exception leaves videoUri null; the
                // adapter's click handler shows no menu in that case.
                try {
                    videoUri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
                } catch (IllegalArgumentException iae) {
                    Logger.exception("MediaFragment", iae);
                } catch (UnsupportedOperationException uoe) {
                    // ignore unsupported media providers
                    Logger.exception("MediaFragment", uoe);
                }
            }
            return videoUri;
        }

        public static final MediaFragment newInstance(int type) {
            // Storing the type in the arguments is what onActivityCreated relies on.
            MediaFragment fragment = new MediaFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            fragment.setArguments(bundle);

            return fragment;
        }

        private void showPopupMenu(View anchor, final boolean isDelete, String filename,
                                   final Uri uri, final String mimeType) {
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            // The menu resource depends on isDelete; the adapter always passes true, so rows show
            // the delete menu.
            if (isDelete) {
                popup.inflate(R.menu.media_more_delete);
            } else {
                popup.inflate(R.menu.media_more_open);
            }


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Delete and open share one branch that goes through a confirmation dialog,
                    // where isDelete picks the action; share acts at once without confirmation.
                    switch (item.getItemId()) {
                        case R.id.action_delete:
                        case R.id.action_open:
                            showDeleteOrOpenDialog(isDelete, uri, mimeType);
                            break;
                        case R.id.action_share:
                            shareMedia(uri, mimeType);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            popup.show();
        }

        private void shareMedia(Uri uri, String mimeType) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Video URIs go out as a stream attachment and text/plain as the URI's string form;
            // any other MIME type is sent with no extra.
            if ("video/*".equals(mimeType)) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else if ("text/plain".equals(mimeType)) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
            }
            shareIntent.setType(mimeType);
            startActivity(shareIntent);

            ShouApplication.trackEvent(getActivity(), "OnClick",
                    "Share", "MediaFragment");
        }

        private void showDeleteOrOpenDialog(final boolean isDelete, final Uri uri,
                                            final String mimeType) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.fragment_video_delete_info);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (isDelete) {
                        ShouApplication.trackEvent(getActivity(), "OnClick",
                                "Delete", "MediaFragment");
                        // Scroll is saved before the MediaStore row is deleted and restored after
                        // the list is rebuilt, so the list stays near where the user was instead
                        // of jumping to the top.
                        saveScrollPosition();
                        getActivity().getContentResolver().delete(uri, null, null);
                        restoreScrollPosition();
                    } else {
                        ShouApplication.trackEvent(getActivity(), "OnClick",
                                "Video", "MediaFragment");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The open path views the content URI with the given MIME type, while a
                        // list tap uses a file URI.
                        intent.setDataAndType(uri, mimeType);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        private class MediaAdapter extends ArrayAdapter<File> {

            private LayoutInflater inflater;

            /**
             * Same array the fragment sorted, so position indexes here match the fragment's files
             * at the time this adapter was built.
             */
            private File[] files;

            public MediaAdapter(Context context, int resource, File[] objects) {
                super(context, resource, objects);
                inflater = LayoutInflater.from(context);
                files = objects;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                // Recycled rows are reused; the icon, text and click listener are all reset below,
                // so nothing from a previous position remains.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.media_list_item, parent, false);
                } else {
                    view = convertView;
                }

                ImageView icon = (ImageView) view.findViewById(R.id.media_icon);
                TextView text = (TextView) view.findViewById(R.id.media_text);
                View layout = view.findViewById(R.id.media_more_layout);

                // A new listener is attached on every bind so it captures this call's position;
                // the MediaStore lookup runs only when the button is tapped, not while scrolling.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = files[position];
                        if (type == TYPE_VIDEO) {
                            Uri mediaUri = queryVideoUri(file.getAbsolutePath(), getActivity().getContentResolver());

                            // When the file can be neither found nor inserted in MediaStore, the
                            // tap shows nothing.
                            if (mediaUri != null) {
                                showPopupMenu(v, true, file.getName(), mediaUri, "video/*");
                            }
                        }
                    }
                });

                icon.setImageResource(getIconForType(type));
                text.setText(files[position].getName());
                return view;
            }
        }
    }
}
